/*
 * Process-wide cache of data fetched at run time: bus agencies, registered devices, ticket events,
 * payment tokens, the current ticket and a static current payment token. getInstance() creates the
 * single instance on first use. The list getters create an empty ArrayList the first time they
 * find null, so callers can add to the returned list directly. Setting a new current ticket drops
 * the cached events, so the next getTicketEvents() call starts a fresh empty list.
 */
package com.mivivio.helpers;

import com.mivivio.models.PaymentToken;
import com.mivivio.models.RegisteredDevice;
import com.mivivio.models.Ticket;
import com.mivivio.models.TicketEvent;
import com.mivivio.xml.data.BusAgency;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds data fetched at run time for the whole process. Setters keep the list they are given;
 * the list getters never return null.
 */
public class RuntimeData {

    private static RuntimeData instance = null;
    /**
     * Static rather than per instance, so it is read and set without going through getInstance().
     */
    private static PaymentToken currentPaymentToken = null;

    private List<BusAgency> busAgencies = null;
    private List<RegisteredDevice> registeredDevices = null;
    private List<TicketEvent> ticketEvents = null;
    private List<PaymentToken> paymentTokens = null;
    private Ticket currentTicket = null;

    public static RuntimeData getInstance() {
        if (instance == null) {
            instance = new RuntimeData();
        }

        return instance;
    }

    public static PaymentToken getCurrentPaymentToken() {
        return currentPaymentToken;
    }

    public static void setCurrentPaymentToken(PaymentToken paymentToken) {
        currentPaymentToken = paymentToken;
    }

    public List<BusAgency> getBusAgencies() {
        // Created lazily, and the same list object comes back on later calls until the setter
        // replaces it. Passing null to setBusAgencies makes the next call start a new empty list.
        if (busAgencies == null) {
            busAgencies = new ArrayList<BusAgency>();
        }

        return busAgencies;
    }

    public void setBusAgencies(List<BusAgency> busAgencies) {
        this.busAgencies = busAgencies;
    }

    public List<RegisteredDevice> getRegisteredDevices() {
        if (registeredDevices == null) {
            registeredDevices = new ArrayList<RegisteredDevice>();
        }

        return registeredDevices;
    }

    public void setRegisteredDevices(List<RegisteredDevice> registeredDevices) {
        this.registeredDevices = registeredDevices;
    }

    public List<TicketEvent> getTicketEvents() {
        if (ticketEvents == null) {
            ticketEvents = new ArrayList<TicketEvent>();
        }

        return ticketEvents;
    }

    public void setTicketEvents(List<TicketEvent> ticketEvents) {
        this.ticketEvents = ticketEvents;
    }

    public List<PaymentToken> getPaymentTokens() {
        if (paymentTokens == null) {
            paymentTokens = new ArrayList<PaymentToken>();
        }

        return paymentTokens;
    }

    public void setPaymentTokens(List<PaymentToken> paymentTokens) {
        this.paymentTokens = paymentTokens;
    }

    public Ticket getCurrentTicket() {
        return currentTicket;
    }

    /** A new current ticket drops the events fetched for the one before. */
    public void setCurrentTicket(Ticket currentTicket) {
        this.currentTicket = currentTicket;
        // Nulling the field instead of clearing the list leaves any list a caller still holds
        // untouched, while getTicketEvents hands out a new one.
        this.ticketEvents = null;
    }
}
