package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.db.EncryptionSetDbAdapter;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.EncryptionSet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Retrieves the barcode encryption sets from the remote server and replaces the stored ones.
 */
public class GetEncryptionKeysService extends BaseService {

    public GetEncryptionKeysService(Context context, Handler handler) {
        super(context, MyHttpClient.METHOD_GET, handler);
    }

    @Override
    public String getHost() {
        return Utilities.getApiHost(this.context);
    }

    @Override
    public String getUri() {
        return "encryptionkeys";
    }

    @Override
    public String createRequest() {
        return null;
    }

    /**
     * Expects "result" as an array of {"id", "type", "key", "iv"}, key and iv in Base64. Any
     * missing field fails the whole response.
     */
    @Override
    public boolean processResponse(String response) {
        if (isResponseOk(response)) {
            try {
                JSONArray setsArray = new JSONObject(response).getJSONArray("result");
                List<EncryptionSet> encryptionSets = new ArrayList<EncryptionSet>();
                for (int i = 0; i < setsArray.length(); i++) {
                    JSONObject setJson = setsArray.getJSONObject(i);
                    EncryptionSet encryptionSet = new EncryptionSet();
                    encryptionSet.setId(setJson.getLong("id"));
                    encryptionSet.setType(setJson.getString("type"));
                    encryptionSet.setPublicKey(setJson.getString("key"));
                    encryptionSet.setInitializationVector(setJson.getString("iv"));
                    encryptionSets.add(encryptionSet);
                }

                EncryptionSetDbAdapter db = new EncryptionSetDbAdapter(this.context);
                db.open();
                try {
                    db.replaceEncryptionSets(encryptionSets);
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
