/*
 * Converts one image's quality checks to and from JSON under the key List, each entry holding
 * type, result and featureType.
 */
package com.ralnevio.documentreader.api.results;

import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The image quality checks of one image.
 */
public class ImageQualityGroup {
    public List<ImageQuality> imageQualityList = new ArrayList<>();

    @Nullable
    public static ImageQualityGroup fromJson(JSONObject json) {
        if (json == null) return null;
        ImageQualityGroup res = new ImageQualityGroup();
        JSONArray list = json.optJSONArray("List");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            // Non-object entries are skipped, so the list can be shorter than the array; a missing
            // List leaves it empty.
            if (item == null) continue;
            ImageQuality quality = new ImageQuality();
            quality.type = item.optInt("type");
            // An absent result reads as 2 (not checked), and type and featureType default to 0.
            quality.result = item.optInt("result", 2);
            quality.featureType = item.optInt("featureType");
            res.imageQualityList.add(quality);
        }
        return res;
    }

    @Nullable
    public String toJson() {
        try {
            JSONArray list = new JSONArray();
            for (ImageQuality quality : imageQualityList) {
                list.put(new JSONObject().put("type", quality.type).put("result", quality.result)
                        .put("featureType", quality.featureType));
            }
            // Any exception returns null rather than a partial string.
            return new JSONObject().put("List", list).toString();
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }
}
