/*
 * Fetches this device's ticket wallet from the API with a GET request and turns the JSON "result"
 * object into Ticket objects. processResponse parses the body and hands "result" to setData, which
 * first builds buyer details keyed by ticket group id from "transactions" and then calls
 * setTickets for the "active", "inactive" and "history" arrays, so each ticket can pick up those
 * details. Parsed tickets collect in two instance lists that are saved and committed through
 * StoredData, and then the images listed under "ticketimages" are downloaded into an images folder
 * on external storage. While parsing, setTickets stores embedded station records through
 * createStation and reads service days from the database to work out expiration dates.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.mivivio.R;
import com.mivivio.db.ServiceDayDbAdapter;
import com.mivivio.db.StationInfoDbAdapter;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.ServiceDay;
import com.mivivio.models.StationInfo;
import com.mivivio.models.Ticket;
import com.mivivio.models.TicketInformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTicketsService extends BaseService {
    /**
     * Number of bytes read per pass when copying a downloaded image into its file.
     */
    private static final int BUFFER_SIZE = 2048;

    /**
     * Buyer name and card last four from "transactions", keyed by ticketgroupid; setData fills it
     * before any setTickets call reads it. A later transaction with the same group id replaces the
     * earlier entry, and the map is never cleared, so a second response on the same instance still
     * sees the older entries.
     */
    private Map<String, TicketInformation> infoMap = new HashMap<String, TicketInformation>();
    /**
     * Tickets parsed from the "active" and "inactive" arrays; which list a ticket joins depends on
     * the array it came from, not on the type it ends with.
     */
    private List<Ticket> tickets = new ArrayList<Ticket>();
    /**
     * Tickets parsed from the "history" array, stored separately as ticket history.
     */
    private List<Ticket> historyTickets = new ArrayList<Ticket>();

    /**
     * Folder for downloaded ticket images, fixed once in the constructor.
     */
    private String sdCardDirectoryImages = null;

    public GetTicketsService(Context context, Handler handler) {
        super(context, MyHttpClient.METHOD_GET, handler);

        // Joins the external storage path, the slash resource, the app_name resource and "/images"
        // into one folder path.
        this.sdCardDirectoryImages = Environment.getExternalStorageDirectory().getPath() + context.getResources().getString(R.string.slash) +
                context.getResources().getString(R.string.app_name) + "/images";
    }

    @Override
    public String getHost() {
        // The API host comes from Utilities and can differ with the context.
        return Utilities.getApiHost(context);
    }

    @Override
    public String getUri() {
        // The device id is part of the path, so the wallet returned is the one tied to this
        // device.
        return "tickets/ticketwallet/" + Utilities.getDeviceId(context);
    }

    @Override
    public String createRequest() {
        // No request body is built; everything the GET needs is in the URI.
        return null;
    }

    @Override
    public boolean processResponse(String serverResult) {
        // True only when isResponseOk passes, the body parses as JSON, a "result" object is
        // present and setData reports success; a JSON error is printed and gives false.
        if (isResponseOk(serverResult)) {
            try {
                JSONObject responseObject = new JSONObject(serverResult);
                if (responseObject.has("result")) {
                    return setData(responseObject.getJSONObject("result"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private boolean setData(JSONObject respObj) {
        // Logs the whole result object at error level on every successful response.
        Log.e("respObj", "is: " + respObj.toString());

        // Ends up as the outcome of the last of "active", "inactive" and "history" that is
        // present, so an earlier failed array is hidden by a later success; with none of the three
        // present it stays false even though empty lists are still committed.
        boolean success = false;
        try {
            if (respObj.has("transactions")) {
                JSONArray transactionsArray = respObj.getJSONArray("transactions");
                int arraySize = transactionsArray.length();
                for (int i = 0; i < arraySize; i++) {
                    JSONObject ticketJson = transactionsArray.getJSONObject(i);

                    // One TicketInformation per transaction; a transaction without "ticketgroupid"
                    // is built and then dropped because it has no key to be found by.
                    TicketInformation info = new TicketInformation();
                    if (ticketJson.has("firstname")) {
                        info.setFirstName(ticketJson.getString("firstname"));
                    }
                    if (ticketJson.has("lastname")) {
                        info.setLastName(ticketJson.getString("lastname"));
                    }
                    if (ticketJson.has("cclast4")) {
                        info.setCreditCard(ticketJson.getString("cclast4"));
                    }

                    if (ticketJson.has("ticketgroupid")) {
                        infoMap.put(ticketJson.getString("ticketgroupid"), info);
                    }
                }
            }

            // The arrays run in the order active, inactive, history, which decides which result
            // success keeps.
            if (respObj.has("active")) {
                JSONArray activeArray = respObj.getJSONArray("active");
                success = setTickets("active", activeArray);
            }

            if (respObj.has("inactive")) {
                JSONArray inactiveArray = respObj.getJSONArray("inactive");

                success = setTickets("inactive", inactiveArray);
            }

            if (respObj.has("history")) {
                JSONArray historyArray = respObj.getJSONArray("history");

                success = setTickets("history", historyArray);
            }
            // Lists are stored and committed even when a setTickets call returned false, so
            // tickets parsed before a failure inside an array are still saved.
            StoredData.setTickets(tickets);
            StoredData.getInstance(context).commitTickets();

            StoredData.setTicketHistory(historyTickets);
            StoredData.getInstance(context).commitTicketHistory();

            // downloading the images for the tickets
            if (respObj.has("ticketimages")) {
                JSONObject imageLinksJson = respObj.getJSONObject("ticketimages");
                // Each key is a ticket type code whose value is that type's image URL.
                Iterator<?> keys = imageLinksJson.keys();
                while ( keys.hasNext() ) {
                    String ticketTypeCode = String.valueOf(keys.next());

                    // Spaces become %20 for the request and are turned back into spaces for the
                    // file name, so a last segment "a%20b.png" is saved as "a b.png"; an empty URL
                    // skips that key.
                    String url = imageLinksJson.getString(ticketTypeCode).replace(" ", "%20");
                    if (!Utilities.isNullOrEmpty(url)) {
                        String filename = url.substring(url.lastIndexOf(context.getResources().getString(R.string.slash)) + 1).replace("%20", " ");

                        if (!Utilities.isNullOrEmpty(filename)) {
                            //Set up the image request and retrieve response.
                            HttpClient client = new DefaultHttpClient();
                            // Each image is fetched on the calling thread with a new client, one
                            // after another.
                            HttpResponse response = client.execute(new HttpGet(url));

                            InputStream input = null;

                            //Create the directory and load the image into it
                            File imagesDirectory = new File(sdCardDirectoryImages);
                            // The result of mkdirs is not checked here; the exists and isDirectory
                            // test below decides whether anything is written.
                            imagesDirectory.mkdirs();
                            // An error answer, such as not found, leaves the saved image as it is.
                            if (imagesDirectory.exists() && imagesDirectory.isDirectory()
                                    && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                input = response.getEntity().getContent();

                                // A file with the same name is overwritten, so each ticket type
                                // keeps only its latest image.
                                OutputStream output = new FileOutputStream(new File(sdCardDirectoryImages, filename));
                                try {
                                    byte[] buffer = new byte[BUFFER_SIZE];
                                    int bytesRead = 0;

                                    // read returns -1 at the end of the stream, which ends the
                                    // loop; a read of 0 bytes writes nothing and loops again.
                                    while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
                                        output.write(buffer, 0, bytesRead);
                                    }
                                } finally {
                                    // Closing in finally releases the file even when reading or
                                    // writing throws.
                                    output.close();
                                }
                            }

                            //Close the inputstream
                            if (input != null) {
                                // Reached only when the copy did not throw; an exception before
                                // here leaves the input stream open.
                                input.close();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here, including a network or file error during image download, makes
            // setData return false even though the tickets were already committed above.
            success = false;
        }

        return success;
    }

    private boolean setTickets(String ticketType, JSONArray ticketArray) {
        // Becomes true only when every element of the array is parsed without an exception.
        boolean success = false;

        try {
            int arraySize = ticketArray.length();
            for (int i = 0; i < arraySize; i++) {
                JSONObject ticketJson = ticketArray.getJSONObject(i);

                Ticket ticket = new Ticket();
                // type
                ticket.setType(ticketType);
                // transitid
                if (ticketJson.has("transitid")) {
                    ticket.setTransitId(ticketJson.getString("transitid"));
                }
                // ticketgroupid
                if (ticketJson.has("ticketgroupid")) {
                    String groupId = ticketJson.getString("ticketgroupid");
                    ticket.setTicketGroupId(groupId);
                    // memberid
                    if (ticketJson.has("memberid")) {
                        String memberId = ticketJson.getString("memberid");
                        ticket.setMemberId(memberId);
                        // The id joins group and member ids with the dash resource, e.g. group
                        // "G1" and member "3" give "G1", dash, "3"; without a member id the group
                        // id alone is used.
                        ticket.setId(groupId + context.getResources().getString(R.string.dash) + memberId);
                    } else {
                        ticket.setId(groupId);
                    }

                    // Set data from transaction
                    if(infoMap.containsKey(groupId)){
                        TicketInformation info = infoMap.get(groupId);

                        ticket.setFirstName(info.getFirstName());
                        ticket.setLastName(info.getLastName());
                        ticket.setCreditCard(info.getCreditCard());
                    }
                } else if (ticketJson.has("memberid")) {
                    String memberId = ticketJson.getString("memberid");
                    ticket.setMemberId(memberId);
                    if (ticketJson.has("id")) {
                        ticket.setId(ticketJson.getString("id") + context.getResources().getString(R.string.dash) + memberId);
                    } else {
                        ticket.setId(memberId);
                    }
                } else if (ticketJson.has("id")) {
                    ticket.setId(ticketJson.getString("id"));
                }
                // purchasedatetime
                if (ticketJson.has("purchasedatetime")) {
                    Calendar purchaseCal = Calendar.getInstance();
                    // The server sends seconds and Calendar takes milliseconds, so 90 becomes
                    // 90000; the same scaling is used for every time field below.
                    purchaseCal.setTimeInMillis(ticketJson.getLong("purchasedatetime") * 1000L);
                    ticket.setPurchaseDateTime(purchaseCal);
                }
                // status
                if (ticketJson.has("status")) {
                    ticket.setStatus(ticketJson.getString("status"));
                }
                // status code
                if (ticketJson.has("statuscode")) {
                    ticket.setStatusCode(ticketJson.getInt("statuscode"));
                }
                // invoiceid
                if (ticketJson.has("invoiceid")) {
                    ticket.setInvoiceId(ticketJson.getString("invoiceid"));
                }
                // deviceid
                if (ticketJson.has("deviceid")) {
                    ticket.setDeviceId(ticketJson.getString("deviceid"));
                }
                // sellerid
                if (ticketJson.has("sellerid")) {
                    ticket.setSellerId(ticketJson.getString("sellerid"));
                }
                // ticketamount
                if (ticketJson.has("ticketamount")) {
                    // The amount is read as a string and parsed; text that is not a number throws
                    // and stops the rest of this array.
                    ticket.setTicketAmount(Float.parseFloat(ticketJson.getString("ticketamount")));
                }
                // farecode
                if (ticketJson.has("farecode")) {
                    ticket.setFareCode(ticketJson.getString("farecode"));
                }
                // sztype
                if (ticketJson.has("sztype")) {
                    ticket.setSzType(ticketJson.getString("sztype"));
                }
                // departid
                if (ticketJson.has("departid")) {
                    ticket.setDepartId(ticketJson.getInt("departid"));
                }
                // arriveid
                if (ticketJson.has("arriveid")) {
                    ticket.setArriveId(ticketJson.getInt("arriveid"));
                }
                // departstationid
                if (ticketJson.has("departstationid")) {
                    ticket.setDepartStationId(ticketJson.getString("departstationid"));
                }
                // arrivestationid
                if (ticketJson.has("arrivestationid")) {
                    ticket.setArriveStationId(ticketJson.getString("arrivestationid"));
                }
                // activationtype
                if (ticketJson.has("activationtype")) {
                    ticket.setActivationType(ticketJson.getString("activationtype"));
                }
                // activationdatetime
                if (ticketJson.has("activationdatetime")) {
                    // Activation time is kept both as a Calendar and as raw milliseconds.
                    long activatedMillis = ticketJson.getLong("activationdatetime") * 1000L;
                    Calendar activationCal = Calendar.getInstance();
                    activationCal.setTimeInMillis(activatedMillis);
                    ticket.setActivationDateTime(activationCal);
                    ticket.setActivatedMillis(activatedMillis);
                }
                // activationcount
                if (ticketJson.has("activationcount")) {
                    ticket.setActivationCount(ticketJson.getInt("activationcount"));
                }
                // activationcountmax
                if (ticketJson.has("activationcountmax")) {
                    ticket.setActivationCountMax(ticketJson.getInt("activationcountmax"));
                }
                // activationtime
                if (ticketJson.has("activationtime")) {
                    ticket.setActivationLiveTime(ticketJson.getInt("activationtime"));
                }
                // activationresettime
                if (ticketJson.has("activationresettime")) {
                    ticket.setActivationResetTime(ticketJson.getInt("activationresettime"));
                }
                // activationtransitiontime
                if (ticketJson.has("activationtransitiontime")) {
                    ticket.setActivationTransitionTime(ticketJson.getInt("activationtransitiontime"));
                }
                // number of inspections
                if (ticketJson.has("inspections")) {
                    ticket.setInspections(ticketJson.getInt("inspections"));
                }
                // first valid
                if (ticketJson.has("validstartdatetime")) {
                    Calendar validCal = Calendar.getInstance();
                    validCal.setTimeInMillis(ticketJson.getLong("validstartdatetime") * 1000L);
                    ticket.setValidStartDateTime(validCal);
                }
                // lastupdated
                if (ticketJson.has("lastupdated")) {
                    Calendar updatedCal = Calendar.getInstance();
                    updatedCal.setTimeInMillis(ticketJson.getLong("lastupdated") * 1000L);
                    ticket.setLastUpdated(updatedCal);
                }
                // servicecode
                if (ticketJson.has("servicecode")) {
                    ticket.setServiceCode(ticketJson.getString("servicecode"));
                }
                // tickettypecode
                if (ticketJson.has("tickettypecode")) {
                    ticket.setTicketTypeCode((ticketJson.getString("tickettypecode")));
                }
                // ridertypecode
                if (ticketJson.has("ridertypecode")) {
                    ticket.setRiderTypeCode(ticketJson.getString("ridertypecode"));
                }
                // farezonecode
                if (ticketJson.has("farezonecode")) {
                    ticket.setFareZoneCode(ticketJson.getString("farezonecode"));
                }
                // farezonedesc
                if (ticketJson.has("farezonedesc")) {
                    ticket.setFareZoneCodeDesc(ticketJson.getString("farezonedesc"));
                }
                // bfp
                if (ticketJson.has("bfp")) {
                    ticket.setBfp(ticketJson.getString("bfp"));
                }
                // ridertypedesc
                if (ticketJson.has("ridertypedesc")) {
                    ticket.setRiderTypeDesc(ticketJson.getString("ridertypedesc"));
                }
                // tickettypedesc
                if (ticketJson.has("tickettypedesc")) {
                    ticket.setTicketTypeDesc(ticketJson.getString("tickettypedesc"));
                }
                // tickettypenote
                if (ticketJson.has("tickettypenote")) {
                    ticket.setTicketTypeNote(ticketJson.getString("tickettypenote"));
                }
                // expirationspan
                if (ticketJson.has("expirationspan")) {
                    ticket.setExpirationSpan(ticketJson.getInt("expirationspan"));
                }
                // stored value type
                if (ticketJson.has("stored_value")) {
                    // Any nonzero value means true; a missing field means false.
                    ticket.setStoredValue(ticketJson.getInt("stored_value") != 0);
                } else {
                    ticket.setStoredValue(false);
                }

                // create arrival_station
                if (ticketJson.has("arrival_station")) {
                    // The station record is stored locally before its id is put on the ticket;
                    // createStation catches its own errors, but a missing "id" here still throws
                    // and stops the array.
                    createStation(ticketJson.getJSONObject("arrival_station"));
                    ticket.setArrivalStation(ticketJson.getJSONObject("arrival_station").getInt("id"));
                }

                // create departure_station
                if (ticketJson.has("departure_station")) {
                    createStation(ticketJson.getJSONObject("departure_station"));
                    ticket.setDepartureStation(ticketJson.getJSONObject("departure_station").getInt("id"));
                }

                // first_activated_on
                if (ticketJson.has("first_activated_on")) {
                    long firstActivatedOnMillis = ticketJson.getLong("first_activated_on") * 1000L;
                    Calendar firstActivatedOnCal = Calendar.getInstance();
                    firstActivatedOnCal.setTimeInMillis(firstActivatedOnMillis);
                    ticket.setFirstActivatedOn(firstActivatedOnCal);
                }

                // calculate the expiration date for activated tickets
                if (ticket.hadBeenActivated() && ticket.getExpirationSpan() > 0) {
                    // select the list of days
                    ServiceDayDbAdapter serviceDayDbAdapter = new ServiceDayDbAdapter(context);
                    // For a ticket that has been activated and has a positive expiration span, the
                    // expiration is computed from the first activation and the service days, and
                    // any server "expirationdatetime" is not read; the service days are loaded
                    // from the database again for each such ticket.
                    serviceDayDbAdapter.open();
                    List<ServiceDay> serviceDays = serviceDayDbAdapter.getAllServiceDays();
                    serviceDayDbAdapter.close();

                    Calendar firstActivatedOnCalendar = Calendar.getInstance();
                    // A new Calendar with the same instant is handed over, so the ticket's own
                    // first-activation Calendar object is not the one passed in.
                    firstActivatedOnCalendar.setTimeInMillis(ticket.getFirstActivatedOn().getTimeInMillis());
                    // calculate and set an expiration date
                    ticket.setExpirationDateTime(firstActivatedOnCalendar, serviceDays);
                } else if (ticketJson.has("expirationdatetime")) {
                    // expirationdatetime
                    Calendar expirationCal = Calendar.getInstance();
                    // Otherwise the server's expiration, in seconds, is used as given.
                    long expirationdatetime_in_milliseconds = ticketJson.getLong("expirationdatetime") * 1000L;
                    expirationCal.setTimeInMillis(expirationdatetime_in_milliseconds);
                    ticket.setExpirationDateTime(expirationCal);
                }

                // if ticket is expired, mark it as history
                if (ticket.getExpirationDateTime() != null) {
                    // A ticket whose expiration is already in the past is relabeled "history"; one
                    // with no expiration keeps its type.
                    if (Calendar.getInstance().after(ticket.getExpirationDateTime())) {
                        ticket.setType("history");
                    }
                }

                // The list is picked by the source array, so an expired ticket from "active"
                // carries type "history" yet stays in the main ticket list.
                if (ticketType.equals("history")) {
                    historyTickets.add(ticket);
                } else {
                    tickets.add(ticket);
                }
            }
            // Reached only when the whole array is parsed.
            success = true;
        } catch (Exception e) {
            // An exception stops the loop; tickets already added stay in their lists and the
            // method returns false.
            e.printStackTrace();
        }

        return success;
    }

    private boolean createStation(JSONObject stationData) {
        // A new adapter is opened, used for one insert and closed for every station object.
        StationInfoDbAdapter dbAdapter = new StationInfoDbAdapter(context);
        if (dbAdapter != null) {
            try {
                dbAdapter.open();

                StationInfo stationInfo = new StationInfo();
                // All seven fields must be present with the right types; a missing or wrong one
                // throws, is printed, and skips the insert.
                stationInfo.setStationId(stationData.getInt("id"));
                stationInfo.setTransitId(stationData.getInt("transit_id"));
                stationInfo.setName(stationData.getString("name"));
                stationInfo.setDisplayName(stationData.getString("display_name"));
                stationInfo.setCode(stationData.getString("code"));
                stationInfo.setLatitude(stationData.getDouble("latitude"));
                stationInfo.setLongitude(stationData.getDouble("longitude"));

                dbAdapter.insertStationInfo(stationInfo);
            } catch (JSONException jsone) {
                jsone.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The adapter is closed in finally, whether or not the insert happened.
                dbAdapter.close();
            }
        }
        // Always returns true whatever happened above; setTickets ignores the result.
        return true;
    }
}
