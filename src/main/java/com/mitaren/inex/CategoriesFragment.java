/*
 * Shows the categories in a grid whose column count comes from LayoutUtils and fills it from one
 * POST to account.getSettings each time the view is created. The response handler clears and
 * refills the categories field, then notifies the adapter. A tap looks up the same list by
 * position and opens CategoryActivity with that category's id and title as extras.
 */
package com.mitaren.inex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mitaren.inex.adapter.CategoryAdapter;
import com.mitaren.inex.app.App;
import com.mitaren.inex.model.Category;
import com.mitaren.inex.util.ApiRequest;
import com.mitaren.inex.util.LayoutUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grid of the categories from account.getSettings; a tap opens that category's items.
 */
public class CategoriesFragment extends Fragment {

    /**
     * Filled in place rather than replaced, and handed to the adapter when the view is built; the
     * tap handler indexes this list, so grid positions map to its entries.
     */
    private final ArrayList<Category> categories = new ArrayList<>();
    private CategoryAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        // The span count is computed once, when the view is created.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), LayoutUtils.getGridSpanCount(getActivity())));
        adapter = new CategoryAdapter(getActivity(), categories);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnItemTouchListener(new CategoryFragment.RecyclerItemClickListener(getActivity(), recyclerView,
                new CategoryFragment.RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(getActivity(), CategoryActivity.class);
                // The hosted fragment reads these extras from the intent, as HostActivity's
                // fragments do.
                intent.putExtra("categoryId", categories.get(position).getId());
                intent.putExtra("title", categories.get(position).getTitle());
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // Runs on every onCreateView, so a view rebuilt after coming back from the back stack
        // fetches the list again.
        loadCategories();
        return recyclerView;
    }

    private void loadCategories() {
        ApiRequest request = new ApiRequest(Request.Method.POST, "https://app-server.example/api/account.getSettings.inc.php", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A response can arrive after the fragment is detached, when getActivity would
                // return null, so late results are dropped.
                if (!isAdded()) return;
                try {
                    // When "error" is true, the previous list stays on screen unchanged.
                    if (!response.getBoolean("error")) {
                        // Clearing first keeps a second load from appending duplicates.
                        categories.clear();
                        // Expects the items array nested under "categories"; a missing key throws,
                        // and the whole response is dropped.
                        JSONArray itemsArray = response.getJSONObject("categories").getJSONArray("items");
                        for (int i = 0; i < itemsArray.length(); i++) {
                            categories.add(new Category(itemsArray.getJSONObject(i)));
                        }
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The same detach guard as the success path, since the toast needs the activity.
                if (!isAdded()) return;
                Toast.makeText(getActivity(), R.string.msg_network_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sends the stored account id and access token taken from App, the same three
                // fields the notifications request uses.
                Map<String, String> params = new HashMap<String, String>();
                params.put("clientId", "YOUR_CLIENT_ID");
                params.put("accountId", Long.toString(App.getInstance().getAccountId()));
                params.put("accessToken", App.getInstance().getAccessToken());
                return params;
            }
        };
        App.getInstance().addToRequestQueue(request);
    }
}
