package com.mitaren.inex.support;

import com.a.a.a.e;
import com.a.a.i;
import com.a.a.k;
import com.a.a.l;
import com.a.a.n;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request whose result is a JSONObject. The header map given to the constructor is returned
 * unchanged from l().
 */
public class ApiRequest extends l {
    private final n.b<JSONObject> listener;
    private final Map<String, String> headers;

    public ApiRequest(int method, String url, Map<String, String> headers, n.b<JSONObject> listener, n.a errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.headers = headers;
    }

    @Override
    protected n<JSONObject> a(i response) {
        // Decoding and JSON parse failures are not thrown. Each is wrapped in a k and returned
        // through n.a.
        try {
            // The charset comes from e.a(response.c). A body that is not a single JSON object
            // fails in the JSONObject constructor.
            String jsonString = new String(response.b, e.a(response.c));
            return n.a(new JSONObject(jsonString), e.a(response));
        } catch (UnsupportedEncodingException e) {
            return n.a(new k(e));
        } catch (JSONException je) {
            return n.a(new k(je));
        }
    }

    protected void notifyListener(JSONObject response) {
        listener.a(response);
    }

    @Override
    protected void b(Object response) {
        notifyListener((JSONObject) response);
    }

    @Override
    protected Map<String, String> l() {
        return headers;
    }
}
