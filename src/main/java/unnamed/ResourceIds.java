/*
 * Resolves a resource name to the int held in the same-named public field of DeviceIds.
 */
package unnamed;

import com.ea.android.eadroid.core.DeviceIds;

import java.io.IOException;
import java.lang.reflect.Field;

public final class ResourceIds {

    public static int getRawId(String name) throws IOException {
        try {
            Field field = DeviceIds.class.getField(name);
            // getInt(null) reads a static field. A missing field, a non-int field or an instance
            // field all fail here and come back as an IOException that includes the name.
            return field.getInt(null);
        }
        catch (Exception ex) {
            throw new IOException((new StringBuilder()).append("Fail to get raw id:").append(name)
                    .toString());
        }

    }

    public ResourceIds() {
    }
}
