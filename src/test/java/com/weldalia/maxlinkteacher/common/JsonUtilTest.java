/*
 * Checks JsonUtil's conversions from JSON text to maps, beans and lists. It also checks JsonUtil's
 * readers for the server reply fields resCode, data and SessionID, including what each returns for
 * missing, malformed or refused replies.
 */
package com.weldalia.maxlinkteacher.common;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    /**
     * Bean target; toString shows name, age and born as epoch millis, so height and weight are
     * read from their fields directly.
     */
    public static class Kid {
        private String name;
        private Integer age;
        private Date born;
        private Float height;
        private Double weight;

        public void setName(String v) { name = v; }
        public void setAge(Integer v) { age = v; }
        public void setBorn(Date v) { born = v; }
        public void setHeight(Float v) { height = v; }
        public void setWeight(Double v) { weight = v; }

        @Override
        public String toString() {
            return name + "/" + age + "/" + (born == null ? null : born.getTime());
        }
    }

    @Test
    public void mapsBeansListsAndServerFields() {
        // A nested object comes back as its JSON text, not as a map.
        assertEquals("{\"c\":2}", JsonUtil.jsonToHashMap("{\"b\":{\"c\":2}}").get("b"));
        assertEquals("x/3/0", JsonUtil.jsonToBean("{\"name\":\"x\",\"age\":3,\"born\":0}", Kid.class).toString());
        assertEquals("2", JsonUtil.jsonToListMap("[{\"a\":1},{\"b\":2}]").get(1).get("b"));
        // The unknown key other is skipped, and an empty string for an Integer becomes null, so
        // both items survive.
        assertEquals("[x/null/null, null/null/null]",
                JsonUtil.jsonToListBean("[{\"name\":\"x\",\"other\":1},{\"age\":\"\"}]", Kid.class).toString());

        String single = "{\"resCode\":1,\"data\":{\"name\":\"y\",\"age\":4},\"SessionID\":\"s1\"}";
        // resCode given as the number 1 reads as the string 1; the list reply below gives it as a
        // string.
        assertEquals("1", JsonUtil.getState(single));
        assertEquals("{\"name\":\"y\",\"age\":4}", JsonUtil.getData(single));
        assertEquals("s1", JsonUtil.getSessionId(single));
        assertEquals("y/4/null", JsonUtil.getSingleBeanData(single, Kid.class).toString());

        String list = "{\"resCode\":\"1\",\"data\":[{\"name\":\"a\",\"age\":null},{\"name\":\"b\"}]}";
        assertEquals("b", JsonUtil.getListDataMap(list).get(1).get("name"));
        assertEquals("[a/null/null, b/null/null]", JsonUtil.getListBeanData(list, Kid.class).toString());
        assertEquals(1.1f, ((Kid) JsonUtil.getSingleBeanData("{\"resCode\":1,\"data\":{\"height\":1.1}}", Kid.class)).height, 0f);
        // keys with no field and JSON nulls leave the other items in the list
        list = "{\"resCode\":\"1\",\"data\":[{\"name\":\"a\",\"extra\":1},{\"name\":\"b\",\"weight\":null,\"born\":null},{\"name\":\"c\",\"weight\":2.5}]}";
        assertEquals("[a/null/null, b/null/null, c/null/null]", JsonUtil.getListBeanData(list, Kid.class).toString());
        assertEquals(2.5, ((Kid) JsonUtil.getListBeanData(list, Kid.class).get(2)).weight, 0);
    }

    @Test
    public void badAndPartialInput() {
        // null, empty text, non-JSON, broken JSON and an object without the fields all give -1,
        // [], null and an empty map.
        for (String bad : new String[]{null, "", "<!DOCTYPE", "{bad", "{}"}) {
            assertEquals("-1", JsonUtil.getState(bad));
            assertEquals("[]", JsonUtil.getData(bad));
            assertNull(JsonUtil.getSessionId(bad));
            assertTrue(JsonUtil.jsonToHashMap(bad).isEmpty());
        }
        // An explicit JSON null for data gives the text null, unlike a missing data field, which
        // gives [].
        assertEquals("null", JsonUtil.getData("{\"data\":null}"));

        // A resCode of 0 empties the list readers, while the single-bean reader still returns a
        // bean with every field null.
        String failed = "{\"resCode\":\"0\",\"data\":[{\"name\":\"a\"}]}";
        assertTrue(JsonUtil.getListDataMap(failed).isEmpty() && JsonUtil.getListBeanData(failed, Kid.class).isEmpty());
        assertEquals("null/null/null", JsonUtil.getSingleBeanData(failed, Kid.class).toString());
        assertTrue(JsonUtil.getSingleDataMap("{\"resCode\":\"1\",\"data\":[]}").isEmpty());

        assertEquals("x/null/null", JsonUtil.jsonToBean("{\"name\":\"x\",\"age\":\"\"}", Kid.class).toString());
        assertNull(JsonUtil.jsonToBean("{}", Integer.class));
        // A non-numeric age ends the list at that item, so the third item is dropped too, unlike
        // the empty string above.
        assertEquals("[a/null/null]", JsonUtil.jsonToListBean("[{\"name\":\"a\"},{\"age\":\"x\"},{\"name\":\"c\"}]", Kid.class).toString());
        // A list item that is not an object throws ClassCastException.
        assertThrows(ClassCastException.class, () -> JsonUtil.jsonToListMap("[1]"));
    }
}
