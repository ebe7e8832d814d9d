/*
 * Stand-in for the map SDK's POI search (com.amap.api.services.poisearch.PoiSearch), which Maven
 * Central does not serve and whose search server can't be reached here: a plain stand-in that
 * searches the small POI list shipped as stubs/main/resources/amap_poi.txt (tab-separated lines:
 * city, district, title, address). searchPOIAsyn matches on a background thread the entries whose
 * title or address contains the keyword (and, with the city limit, whose city is the query's city,
 * with or without its trailing 市), takes the page asked for (pages count from 0) and posts
 * onPoiSearched(result, 1000) to the main looper.
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PoiItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    private static final String POI_LIST = "/amap_poi.txt";
    private static final int CODE_OK = 1000;
    /** Reported when the POI list can't be read; any code but 1000 is a failure to the caller. */
    private static final int CODE_ERROR = 1900;

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String keyword;
        private final String type;
        private final String city;
        private int pageSize = 20;
        private int pageNum;
        private boolean cityLimit;

        public Query(String keyword, String type, String city) {
            this.keyword = keyword;
            this.type = type;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public void setCityLimit(boolean cityLimit) {
            this.cityLimit = cityLimit;
        }
    }

    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        final OnPoiSearchListener target = listener;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                PoiResult result;
                int code;
                try {
                    result = new PoiResult(query, search(query));
                    code = CODE_OK;
                } catch (IOException e) {
                    result = null;
                    code = CODE_ERROR;
                }
                final PoiResult r = result;
                final int c = code;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (target != null) {
                            target.onPoiSearched(r, c);
                        }
                    }
                });
            }
        }, "PoiSearch").start();
    }

    private static ArrayList<PoiItem> search(Query q) throws IOException {
        ArrayList<PoiItem> page = new ArrayList<>();
        String keyword = q.keyword == null ? "" : q.keyword.trim();
        if (keyword.isEmpty()) {
            return page;
        }
        String city = cityKey(q.city);
        List<PoiItem> matches = new ArrayList<>();
        for (PoiItem item : readList()) {
            boolean hit = item.getTitle().contains(keyword) || item.getSnippet().contains(keyword);
            boolean inCity = !q.cityLimit || city.isEmpty() || cityKey(item.getCityName()).equals(city);
            if (hit && inCity) {
                matches.add(item);
            }
        }
        int size = q.pageSize > 0 ? q.pageSize : 20;
        int from = Math.max(q.pageNum, 0) * size;
        for (int i = from; i < matches.size() && i < from + size; i++) {
            page.add(matches.get(i));
        }
        return page;
    }

    private static String cityKey(String city) {
        String c = city == null ? "" : city.trim();
        return c.endsWith("市") ? c.substring(0, c.length() - 1) : c;
    }

    private static List<PoiItem> readList() throws IOException {
        InputStream in = PoiSearch.class.getResourceAsStream(POI_LIST);
        if (in == null) {
            throw new IOException(POI_LIST + " not found");
        }
        List<PoiItem> items = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.split("\t");
                if (f.length == 4) {
                    items.add(new PoiItem(f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim()));
                }
            }
        }
        return items;
    }
}
