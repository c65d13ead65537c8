/*
 * App-level activity subclass that adds nothing to the core activity it extends.
 */
package com.ea.product.clol;

public class EaActivity extends com.ea.android.eadroid.core.EaActivity 
{

}
