/*
 * Stores a map from device name to registration id and converts it to and from JSON tagged with a
 * format version. The string and byte constructors parse; toString and toBytes serialize.
 * unionWith merges two copies, with the other side's ids winning on conflict. The object also
 * tracks a current device, set by every setRegistrationId call, which getRegistrationIdsOthers
 * leaves out; that current device is not written to JSON.
 */
package com.syrifen.coc.dto;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveData {

    private static final String TAG             = SaveData.class.getSimpleName();
    /**
     * parse accepts only this exact value; any other version string throws.
     */
    private static final String SERIAL_VERSION  = "1.1";

    public SaveData() {}
    public SaveData(String s) {
        if(s!=null) {
            parse(s);
        }
    }
    public SaveData(byte[] bytes) {
        if(bytes!=null) {
            // The bytes are decoded with the platform default charset, the same one toBytes uses
            // to encode, so a round trip on one platform gives back the same text.
            parse(new String(bytes));
        }
    }

    /**
     * The current device and its id are set by setRegistrationId. toString never writes them, so
     * after parsing alone both stay null.
     */
    String mDeviceName;

    String mRegistrationId;

    @Override
    public String toString() {
        try {
            JSONObject devices = new JSONObject();
            // Entries come out in HashMap order, so the order of keys in the JSON is not fixed.
            for(String device : mDevices.keySet()) {
                devices.put(device, mDevices.get(device));
            }

            JSONObject jsonData = new JSONObject();
            jsonData.put(Name.VERSION, SERIAL_VERSION);
            jsonData.put(Name.DEVICES, devices);

            return jsonData.toString();

        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException("Error converting save data to JSON.", e);
        }
    }

    @Override
    public SaveData clone() {
        SaveData result = new SaveData();
        // Entries with a null or empty id are dropped. setRegistrationId also overwrites the
        // current device on each call, which the lines below then restore.
        for(String deviceName : mDevices.keySet()) {
            String id = getRegistrationId(deviceName);
            if(!TextUtils.isEmpty(id)) {
                result.setRegistrationId(deviceName, id);
            }
        }
        // The copy keeps this data's current device, which getRegistrationIdsOthers excludes.
        result.mDeviceName = mDeviceName;
        result.mRegistrationId = mRegistrationId;
        return result;
    }

    public void parse(String jsonString) {	
        zero();
        // A null or blank string leaves the data empty without raising an error.
        if (jsonString == null || jsonString.trim().equals("")) {
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            String format = jsonObj.getString(Name.VERSION);
            // A version mismatch throws a RuntimeException, which the JSONException handler does
            // not catch, so it reaches the caller. A missing key or bad JSON instead empties the
            // data.
            if (!format.equals(SERIAL_VERSION)) {
                throw new RuntimeException("Unexpected loot format " + format);
            }

            // Propagate save data
            JSONObject devices = jsonObj.getJSONObject(Name.DEVICES);
            Iterator<?> iter = devices.keys();
            while(iter.hasNext()) {
                String deviceName = (String)iter.next();
                mDevices.put(deviceName, devices.getString(deviceName));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Save data has a syntax error: " + jsonString, e);
            // zero everything and treat it as new save data
            zero();
        }
    }

    public byte[] toBytes() {
        return toString().getBytes();
    }

    public SaveData unionWith(SaveData other) {
        SaveData result = clone();

        for(String deviceName : other.mDevices.keySet()) {
            String existingId = result.getRegistrationId(deviceName);
            String newId = other.getRegistrationId(deviceName);
            // An identical non-empty id is skipped; otherwise the other side's id is written. For
            // example, this {a:1, c:5} merged with other {a:2, b:3} gives {a:2, b:3, c:5}.
            if(!TextUtils.isEmpty(existingId) && newId.equals(existingId)) {
                continue;
            }
            result.setRegistrationId(deviceName, newId);
        }
        // The current device stays this data's, with the id that the union holds for it.
        result.mDeviceName = mDeviceName;
        result.mRegistrationId = result.getRegistrationId(mDeviceName);

        return result;
    }

    // Save data

    Map<String, String> mDevices = new HashMap<String, String >();

    public void zero() {
        mDevices.clear();
    }

    public boolean isZero() {
        // True only when no device entries are stored; the current device fields are not
        // considered.
        return mDevices.keySet().size() == 0;
    }

    public String getRegistrationId(String deviceName) {
        return mDevices.get(deviceName);
    }

    public boolean setRegistrationId(String deviceName, String registrationId) {
        // The current device changes even when the id is unchanged and false is returned.
        mDeviceName = deviceName;
        mRegistrationId = registrationId;

        if(mDevices.containsKey(deviceName)) {
            // Returns false when the stored id already equals the new one, so the caller can tell
            // that nothing changed.
            if(mDevices.get(deviceName).equals(registrationId)) {
                return false;
            }
            Log.d(TAG, "[UPDATE] setRegistrationId >>> deviceName : "+deviceName+" / registrationId : "+registrationId);
        } else {
            Log.d(TAG, "[NEW] setRegistrationId >>> deviceName : "+deviceName+" / registrationId : "+registrationId);
        }
        mDevices.put(deviceName,registrationId);

        return true;
    }

    public Collection<String> getRegistrationIds() {
        return mDevices.values();
    }

    public Collection<String> getRegistrationIdsOthers() {
        // copy so the stored devices are left untouched
        Collection<String> ids = new ArrayList<String>(getRegistrationIds());
        // ArrayList.remove drops only the first equal value, so if another device shares the
        // current id, that copy stays in the result.
        ids.remove(mRegistrationId);
        return ids;
    }

    /**
     * JSON key names shared by toString and parse.
     */
    private class Name {
        private static final String VERSION = "version";
        private static final String DEVICES = "devices";
    }

}
