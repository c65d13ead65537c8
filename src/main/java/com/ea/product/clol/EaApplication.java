/*
 * App-level application subclass that adds nothing to the core application it extends.
 */
package com.ea.product.clol;

public class EaApplication extends com.ea.android.eadroid.core.EaApplication {

}
