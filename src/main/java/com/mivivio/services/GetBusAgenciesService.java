/*
 * Fetches the NextBus agency list as XML, parses it into BusAgency objects, sorts them by region
 * title and stores them in RuntimeData. BaseService runs the request on its own thread, passes any
 * non-empty body to processResponse, and reports success to the handler only when processResponse
 * returns true.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.RuntimeData;
import com.mivivio.xml.BusAgencyParser;
import com.mivivio.xml.data.BusAgency;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Retrieves the list of bus agencies from NextBus.
 */

public class GetBusAgenciesService extends BaseService {

    public GetBusAgenciesService(Context context, Handler handler) {
        // METHOD_SIMPLE sends no app headers. The host is null because getUri returns the full URL.
        super(context, MyHttpClient.METHOD_SIMPLE, handler);
    }

    @Override
    public String getHost() {
        return null;
    }

    @Override
    public String getUri() {

        return "http://webservices.nextbus.com/service/publicXMLFeed?command=agencyList";
    }

    @Override
    public String createRequest() {
        return null;
    }

    @Override
    public boolean processResponse(String response) {

        boolean result = false;

        List<BusAgency> agencies;
        BusAgencyParser busAgencyParser = new BusAgencyParser();
        try {
            // The body is turned into bytes with the platform default charset before parsing; a
            // null list or a parse or read error returns false, which BaseService reports as
            // THREAD_ERROR with no message.
            agencies = busAgencyParser.parse(new ByteArrayInputStream(response.getBytes()));
            if (agencies == null) {
                return result;
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        }

        // Case-insensitive order, so "california" comes before "Oregon" for readers of
        // RuntimeData.
        Collections.sort(agencies, new Comparator<BusAgency>() {

            @Override
            public int compare(BusAgency lhs, BusAgency rhs) {
                return lhs.getRegionTitle().compareToIgnoreCase(rhs.getRegionTitle());
            }

        });

        // Set the agencies.
        RuntimeData.getInstance().setBusAgencies(agencies);

        // Reached only after the sorted list is stored.
        result = true;
        return result;
    }

}
