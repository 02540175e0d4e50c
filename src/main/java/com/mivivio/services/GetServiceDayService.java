package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.db.ServiceDayDbAdapter;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.ServiceDay;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Retrieves the agency's service days from the remote server and replaces the stored ones.
 */
public class GetServiceDayService extends BaseService {

    public GetServiceDayService(Context context, Handler handler) {
        super(context, MyHttpClient.METHOD_GET, handler);
    }

    @Override
    public String getHost() {
        return Utilities.getApiHost(this.context);
    }

    @Override
    public String getUri() {
        return "servicedays";
    }

    @Override
    public String createRequest() {
        return null;
    }

    /**
     * Expects "result" as an array of {"active", "typespecific", "startseconds", "servicespan"},
     * the last two in seconds. Any missing field fails the whole response.
     */
    @Override
    public boolean processResponse(String response) {
        if (isResponseOk(response)) {
            try {
                JSONArray daysArray = new JSONObject(response).getJSONArray("result");
                List<ServiceDay> serviceDays = new ArrayList<ServiceDay>();
                for (int i = 0; i < daysArray.length(); i++) {
                    JSONObject dayJson = daysArray.getJSONObject(i);
                    ServiceDay serviceDay = new ServiceDay();
                    serviceDay.setActive(dayJson.getBoolean("active"));
                    serviceDay.setTypeSpecific(dayJson.getBoolean("typespecific"));
                    serviceDay.setStartSeconds(dayJson.getInt("startseconds"));
                    serviceDay.setServiceSpan(dayJson.getInt("servicespan"));
                    serviceDays.add(serviceDay);
                }

                ServiceDayDbAdapter db = new ServiceDayDbAdapter(this.context);
                db.open();
                try {
                    db.replaceServiceDays(serviceDays);
                } finally {
                    db.close();
                }
                return true;
            } catch (Exception e) {
                // Bad JSON or a database error keeps the stored rows and returns false.
                e.printStackTrace();
            }
        }
        return false;
    }
}
