/*
 * Builds a Threat from a reported attack. The attack type number becomes the internal id, and time
 * and UUID are taken from the report or filled in when missing. toJson and toJsonValue walk the
 * attack information recursively to produce the forensic JSON. A JSON failure stores "{}" rather
 * than aborting the conversion.
 */
package com.prinevia.zdetection.converter;

import android.util.Base64;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.MessageOrBuilder;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zips.internal.ZipsInternal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Turns a reported attack into a Threat row. Its forensic JSON holds every field set in the
 * attack information, keyed by the field's name in CamelCase (attacker_ip becomes "AttackerIp").
 */
public class ThreatConverter {

    public static Threat createThreat(ZipsInternal.zEventReportAttack reportAttack) {
        ZipsInternal.ThreatInformation info = reportAttack.getAttackInformation();
        Threat threat = new Threat();
        threat.threatInternalId = info.getType().getNumber();
        // A missing or zero attack time, which is protobuf's default, falls back to the current
        // time in milliseconds.
        threat.threatTime = info.getAttackTime() > 0 ? info.getAttackTime() : System.currentTimeMillis();
        // An empty UUID, the protobuf default for an unset string, is replaced with a random one,
        // so every row gets an id.
        threat.threatUUID = info.getThreatUuid().isEmpty() ? UUID.randomUUID().toString() : info.getThreatUuid();
        try {
            threat.threatForensicJSON = toJson(info).toString();
        } catch (JSONException e) {
            threat.threatForensicJSON = "{}";
        }
        return threat;
    }

    private static JSONObject toJson(MessageOrBuilder message) throws JSONException {
        JSONObject json = new JSONObject();
        // getAllFields yields only fields that are set, so unset fields are absent from the JSON
        // rather than written as defaults.
        for (Map.Entry<Descriptors.FieldDescriptor, Object> field : message.getAllFields().entrySet()) {
            String name = field.getKey().getJsonName();
            String key = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            if (field.getKey().isRepeated()) {
                JSONArray array = new JSONArray();
                for (Object value : (List<?>) field.getValue()) {
                    array.put(toJsonValue(value));
                }
                json.put(key, array);
            } else {
                json.put(key, toJsonValue(field.getValue()));
            }
        }
        return json;
    }

    /**
     * Nested messages recurse, enum values become their names and bytes become Base64; other
     * values such as numbers, strings and booleans pass to JSONObject unchanged.
     */
    private static Object toJsonValue(Object value) throws JSONException {
        if (value instanceof MessageOrBuilder) {
            return toJson((MessageOrBuilder) value);
        }
        if (value instanceof Descriptors.EnumValueDescriptor) {
            return ((Descriptors.EnumValueDescriptor) value).getName();
        }
        if (value instanceof ByteString) {
            return Base64.encodeToString(((ByteString) value).toByteArray(), Base64.NO_WRAP);
        }
        return value;
    }
}
