/*
 * Reads the public fields of Resources.Ids by reflection and checks that they hold 116 distinct
 * int values in one run without gaps.
 */
package app.resources;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.TreeSet;

public class ResourcesTest {
    @Test
    public void idsAre116UniqueEntriesWithoutGaps() throws Exception {
        TreeSet<Integer> ids = new TreeSet<>();
        Field[] fields = Resources.Ids.class.getFields();
        for (Field field : fields) ids.add(field.getInt(null));
        assertEquals(116, fields.length);
        assertEquals(116, ids.size());
        // Last minus first is 0x73, that is 115, so 116 distinct values fill every step between
        // them.
        assertEquals(0x7F110225, (int) ids.first());
        assertEquals(0x7F110298, (int) ids.last());
    }
}
