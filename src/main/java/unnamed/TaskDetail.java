/*
 * Turns a task module's fields into display text: computeValue maps each derived key to HTML-like
 * markup or a list and hands other keys to GameModule. The destination, award and fly-point lists
 * come from RecordTable child modules stored under "dsts", "awds" and "flys", and are cached in
 * dts, asb and fp. The builders fill an empty cache through computeValue, while the "fixa", "paym"
 * and "awds" branches reload asb on every call.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class TaskDetail extends GameModule {
	private LinkedNodeList dts;
	private LinkedNodeList asb;
	private LinkedNodeList fp;

	public TaskDetail() {
		reset();
	}

	public TaskDetail(InputStream in, KeyedValueTable fd) throws IOException {
		super(in, fd);
	}

    /**
     * Writes one indented line per award whose "awsty" equals type. An award with a non-empty icon
     * gets an image plus a link calling chos(id,type) around its name, so icon "a", id 3 and type
     * "item" give <img src="a.cpng"/><a href="chos(3,item)">.
     */
    private static String buildAwardHtml(LinkedNodeList list,String type){
    	StringBuffer sf=new StringBuffer();
    	ListNode node=list.getHead();
        while(node!=null){
        	GameModule field=(GameModule)node;
        	if(type.equals(field.getStringField("awsty"))){
        		sf.append("　　");
        		String icon=field.getStringField("icon");
        		if(!"".equals(icon)){
	        		sf.append("<img src=\"").append(icon).append(".cpng").append("\"/>").
	        		   append("<a href=\"").append("chos(").append(field.getIntValue("id")).append(",").append(field.getStringField("type")).append(")").append("\">");    			
    			}
        		// The closing tag is added only when the link was opened above.
        		sf.append(field.getStringField("name")).append("".equals(icon)?"":"</a>").append(":").append(field.getIntValue("num")).append("<br/>");
    		}
       		node=node.getNext();
        }
    	return sf.toString();
    }
    /**
     * Lists selectable awards ("awsty" "sel") as data nodes for a chooser. "value" is the award's
     * index among all awards, because idx advances for every node; with awards [award, sel], the
     * sel entry gets "1".
     */
    private LinkedNodeList buildAwardOptions(){
    	LinkedNodeList list=new LinkedNodeList();
    	asb=(LinkedNodeList)computeValue("awds");		
    	ListNode node=this.asb.getHead();
    	int idx=0;
    	while(node!=null){
    		GameModule field=(GameModule)node;
    		if("sel".equals(field.getStringField("awsty"))){
    			DataNode nd=new DataNode();
    			nd.setValue("name", field.getName());
    			nd.setInt("num", field.getIntValue("num"));
    			String icon=(String)field.computeValue("icon");
    			if(!"".equals(icon)){
    				nd.setValue("pic", icon+".cpng");
    			}
    			// act packs id, type and awid, separated by commas.
    			nd.setValue("act",field.getIntValue("id")+","+field.getStringField("type")+","+field.getIntValue("awid"));
    			nd.setValue("value",idx+"");
    			list.append(nd);
    		}
    		node=node.getNext();
    		idx++;
    	}
    	return list;
    }
    /**
     * Lists each destination as name:fnum/num under the dsts heading, and returns empty text when
     * there are none.
     */
    private String buildDestinationHtml(){
		StringBuffer sf = new StringBuffer();
		if(dts == null){
			dts = (LinkedNodeList)computeValue("dsts");			
		}
		LinkedNodeList d=dts;
		if(d.getSize()>0){	
			sf.append("<br/>").append(this.getStringAttr("dsts","name")).append(":").append("<br/>");
			int size=d.getSize();
			for(int i=0;i<size;i++){
				GameModule nv=(GameModule)d.nodeAt(i);
				sf.append("　　").append(nv.getName()).append(":").
				append(nv.getIntValue("fnum")).append("/").append(nv.getIntValue("num"));
				if(i<=size-1){
		    		sf.append("<br/>");					
				}
			}
		}
		return sf.toString();    	
    }
    /**
     * Builds the reward heading plus the fixed experience and money lines; a zero amount omits its
     * line.
     */
    private String buildRewardHtml(){
        StringBuffer sf=new StringBuffer();
        sf.append("<br/>").append(this.getStringAttr("awds","name")).append("<br/>").append("固定奖励:").append("<br/>");
    	int v=getIntValue("exp");
    	if(v!=0){
	    	sf.append("　　").append(this.getStringAttr("exp","name")).append(":").append(v).append("<br/>");		
    	}
    	v=getIntValue("money");
    	if(v!=0){
	    	sf.append("　　").append(this.getStringAttr("money","name")).append(":").append(v).append("<br/>");	
    		
    	}
    	return sf.toString();
    }
	
    /**
     * Lists fly points as a name followed by a fls(id,mapx,mapy) link showing the map name and
     * coordinates, then a colored hint message; returns empty text when fp has no entries.
     */
    private String buildFlyPointHtml(){
    	StringBuffer sf=new StringBuffer();
        if(fp==null)
 		   fp=(LinkedNodeList)this.computeValue("flys");
        int size=fp.getSize();
        if(size>0){
        	sf.append("<br/>").append("任务飞行点:").append("<br/>");
     	   for(int i=0;i<size;i++){
     		   GameModule value=(GameModule)fp.nodeAt(i);
	 		   sf.append(value.getStringField("name"));
     		   sf.append("<a href=\"").append("fls(").append(value.getIntValue("id")).
     		               append(",").append(value.getIntValue("mapx")).append(",").append(value.getIntValue("mapy")).
     		               append(")").append("\">").
	 		   append(value.getStringField("mapn")).append("(").append(value.getIntValue("mapx")).append(",").append(value.getIntValue("mapy")).append(")").
	 		   append("</a>").append("<br/>");
     	   }	
	       sf.append("<span style=\"color:#").append("a0ff00").append("\">").
			  append(GameContext.getMessage("TASK_INFO_DES")).
			  append("</span>").append("<br/>");
         }
        return sf.toString();    	
    }
	/**
	 * Maps keys as follows: "cycle" and "ttalk" give null, and "state" looks up a display name.
	 * "dsts", "awds" and "flys" load and cache records, while "mesn", "mesd", "fixa", "paym" and
	 * "tfly" build markup. "iawds" gives an iterator over selectable options, and "radm" gives a
	 * prompt when any award is selectable.
	 */
	@Override
	public final Object computeValue(String key) {
		Object v;
		if ("cycle".equals(key)) {
			v = null;
		}else if("state".equals(key)){
			v=ResourceKey.resourceCtsk.lookup(this.getStringField(key), "name");
		}else if("dsts".equals(key)){
			RecordTable rt=(RecordTable)getModule("dsts");
			v=this.dts=rt.getRecords();
		}else if("awds".equals(key)){
			RecordTable rt=(RecordTable)getModule("awds");
			v=this.asb=rt.getRecords();
		}else if("flys".equals(key)){
			RecordTable rt=(RecordTable)getModule("flys");
			v=this.fp=rt.getRecords();	
		}else if("mesn".equals(key)){
			StringBuffer sf = new StringBuffer();
			sf.append(this.getStringAttr("name","name")).append(":").append(getStringField("name")).append("<br/>");
			v=sf.toString();
		}else if("mesd".equals(key)){
			v=this.buildDestinationHtml();
		}else if("fixa".equals(key)){
			StringBuffer sf=new StringBuffer();
			sf.append(this.buildRewardHtml());
		    // Reloading awds refreshes asb before both award passes.
		    asb=(LinkedNodeList)this.computeValue("awds");
	        int size=asb.getSize();
	        if(size>0){
				sf.append(buildAwardHtml(asb, "award"));		    	
	        	String str=buildAwardHtml(asb,"sel");
	        	// The selectable awards follow the fixed ones, behind a prompt shown only when at
	        	// least one exists.
	        	if(!str.equals("")){
	        		sf.append("以下奖励您可以任选一种").append("<br/>");
	        		sf.append(str);
	        	}
	        }
			v=sf.toString();
		}else if("ttalk".equals(key)){
			v=null;
		}else if("paym".equals(key)){
			// Unlike fixa, this shows only the fixed "award" entries and leaves out the selectable
			// list.
			StringBuffer sf=new StringBuffer();
			sf.append(this.buildRewardHtml());
		    asb=(LinkedNodeList)this.computeValue("awds");
	        int size=asb.getSize();
	        if(size>0){
				sf.append(buildAwardHtml(asb, "award"));		    	
	        }
			v=sf.toString();		
		}else if("iawds".equals(key)){
			v=this.buildAwardOptions().iterator(null);
		}else if("radm".equals(key)){
			v=this.countSelectAwards()>0?GameContext.getMessage("TASK_SELECT"):"";
		}else if("tfly".equals(key)){
			v=this.buildFlyPointHtml();
		}else{
			v=super.computeValue(key);
		}
		return v;
	}
	/**
	 * Returns 1 if any award is selectable and 0 otherwise, since the loop stops at the first
	 * match; it loads asb on first use.
	 */
	public final int countSelectAwards(){
		int count=0;
		if(asb==null)
			asb=(LinkedNodeList)this.computeValue("awds");
		for(ListNode node=asb.getHead();node!=null;node=node.getNext()){
			String type=((GameModule)node).getStringField("awsty");
			if("sel".equals(type)){
				count++;
				break;
			}
		}
		return count;
	}	
}
