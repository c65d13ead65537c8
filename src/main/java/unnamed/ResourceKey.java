/*
 * Loads keyed value tables, one per resource code, into static fields when initResources runs.
 * Each constructor opens the resource stream through MainMIDlet and parses it at once via
 * ResourceCache, and lookup then reads a value by row key and column. The static fields stay null
 * until initResources has been called, so using one earlier throws NullPointerException.
 */
package unnamed;

import com.ea.product.MainMIDlet;

public final class ResourceKey extends GameModule {
    public static ResourceKey resourceCglb;
    public static ResourceKey resourceCeqp;
    public static ResourceKey resourceCeq1;
    public static ResourceKey resourceCitm;
    public static ResourceKey resourceCmbl;
    public static ResourceKey resourceCtsk;
    public static ResourceKey resourceCskl;
    public static ResourceKey resourceCpop;
    public static ResourceKey resourceCfat;
    public static ResourceKey resourceCmst;

    private ResourceKey(String code) {
        this.type = code;
        // Parses the resource straight away.
        def = (KeyedValueTable) ResourceCache.INSTANCE.readStream(MainMIDlet.openCxml(code));
    }

    /**
     * The value of column attr in row key, or null when the row or column is missing.
     */
    public final String lookup(String key, String attr) {
        return (String) def.getValue(key, attr);
    }

    /**
     * Builds the tables in order; an exception while reading one leaves that field and every later
     * field unassigned.
     */
    public static void initResources() {
        resourceCglb = new ResourceKey("cglb");
        resourceCeqp = new ResourceKey("ceqp");
        resourceCeq1 = new ResourceKey("ceq1");
        resourceCitm = new ResourceKey("citm");
        resourceCmbl = new ResourceKey("cmbl");
        resourceCtsk = new ResourceKey("ctsk");
        resourceCskl = new ResourceKey("cskl");
        resourceCpop = new ResourceKey("cpop");
        resourceCfat = new ResourceKey("cfat");
        resourceCmst = new ResourceKey("cmst");
    }
}
