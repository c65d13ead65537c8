package com.ea.android.eadroid.core;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.ResourceIds;

/** The device settings that DeviceLoader opens through the ids fixed in DeviceIds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceIdsTest {
  /**
   * Each public field of DeviceIds is checked, so a new fixed id is covered without changing this
   * test.
   */
  @Test
  public void everyFixedIdOpensTheSettingsOfItsScreen() throws Exception {
    for (Field field : DeviceIds.class.getFields()) {
      String name = field.getName();
      // The fixed id must equal the generated raw id of the same name. The field name heads each
      // failure message.
      assertEquals(name, com.ea.product.clol.R.raw.class.getField(name).getInt(null), ResourceIds.getRawId(name));
      Properties properties = new Properties();
      try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(ResourceIds.getRawId(name))) {
        properties.load(in);
      }
      // "device" holds no screen size. Other names carry it between the sixth character and the
      // first '_'.
      String size = name.equals("device") ? null : name.substring(6, name.indexOf('_'));
      String configured = properties.getProperty("screen.width") == null ? null
          : properties.getProperty("screen.width") + "x" + properties.getProperty("screen.height");
      assertEquals(name, size, configured);
      // Every settings file maps the left soft key to -6.
      assertEquals(name, "-6", properties.getProperty("key.SOFT1"));
    }
  }
}
