/*
 * Collects authenticity checks parsed from a JSON List and derives the overall status from them.
 * getStatus folds the statuses again on every call, so it reflects any later change to checks.
 */
package com.ralnevio.documentreader.api.results.authenticity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.parser.DocReaderStatusVerifier;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The authenticity checks of a document; its status folds theirs.
 */
public class DocumentReaderAuthenticityResult {

    /**
     * One check: its type, status (0 failed, 1 passed, 2 not checked) and page.
     */
    public static class Check {
        public int type;
        public int status;
        public int pageIndex;
    }

    @NonNull
    public List<Check> checks = new ArrayList<>();

    public int getStatus() {
        // Starting from 2 means an empty list gives 2. For example, statuses 2, 1, 0 fold as
        // 2→2→1→0. The order never changes the result, and any value other than 0 or 1 counts like
        // 2.
        int status = 2;
        for (Check check : checks) {
            status = DocReaderStatusVerifier.verifyResultStatus(status, check.status);
        }
        return status;
    }

    @Nullable
    public static DocumentReaderAuthenticityResult fromJson(JSONObject json) {
        if (json == null) return null;
        DocumentReaderAuthenticityResult res = new DocumentReaderAuthenticityResult();
        JSONArray list = json.optJSONArray("List");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) continue;
            Check check = new Check();
            check.type = item.optInt("type");
            // A missing status reads as 2 (not checked).
            check.status = item.optInt("status", 2);
            // A check without its own page_idx takes the outer object's page_idx, or 0 if that is
            // absent too. toJson writes page_idx on each check, so reparsing keeps it.
            check.pageIndex = item.optInt("page_idx", json.optInt("page_idx"));
            res.checks.add(check);
        }
        return res;
    }

    @Nullable
    public String toJson() {
        try {
            JSONArray list = new JSONArray();
            for (Check check : checks) {
                list.put(new JSONObject().put("type", check.type).put("status", check.status)
                        .put("page_idx", check.pageIndex));
            }
            return new JSONObject().put("List", list).toString();
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }
}
