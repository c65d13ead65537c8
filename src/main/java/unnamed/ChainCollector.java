/*
 * Follows "fjxg" links from a root while the current module's "s1" byte is positive, adding each
 * reached module, but not the root, to a list kept across calls.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ChainCollector extends GameModule{
	private Vector chain=new Vector();
	public ChainCollector(){
		reset();
	}
	public ChainCollector(InputStream input,KeyedValueTable def) throws IOException{
		super(input,def);
	}
	
	public final Vector collectChain(ChainCollector root){
		GameModule m=root;
		while(m.getByteValue("s1")>0){
			m=(ChainCollector)m.getObject("fjxg");
			chain.addElement(m);
		}
		return chain;
	}
}
