/*
 * Checks that FieldUtils turns a bean's Long, Short and Map fields into JSON values and map
 * entries. It also checks that converting from null JSON or from an empty map still yields a new
 * instance of the bean.
 */
package com.welteren.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FieldUtilsTest {

    public static class Card {
        /**
         * These fields are private and already initialised, so the conversions must read
         * non-public fields, and these defaults are the values the assertions expect.
         */
        private Long total = 7580L;
        private Short port = 25;
        private Map<String, Object> extra = new HashMap<String, Object>();
    }

    @Test
    public void longShortAndMapFieldsAreValuesAndNestedOrEmptyInputGivesTheBean() throws Exception {
        Card card = new Card();
        card.extra.put("zone", "GMT+08:00");
        JSONObject json = FieldUtils.convertJsonsByBean(card);
        assertEquals(7580L, json.getLong("total"));
        assertEquals(25, json.getInt("port"));
        assertEquals("GMT+08:00", json.getJSONObject("extra").getString("zone"));
        Map<String, Object> map = FieldUtils.convertMapsByBean(card);
        assertEquals(7580L, map.get("total"));
        // The map conversion is expected to carry extra as an equal map, not as a JSON form of it.
        assertEquals(card.extra, map.get("extra"));

        assertTrue(FieldUtils.convertObjectByJson(Card.class, null) instanceof Card);
        assertTrue(FieldUtils.convertBeanByMap(Card.class, new HashMap<String, Object>()) instanceof Card);
    }
}
