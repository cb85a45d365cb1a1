/*
 * JSON object built from one pipe-delimited record: the first field is the type, and each later
 * field's first two characters are its key. renameField returns the record so renames can be
 * chained.
 */
package drivers.fias;

import org.json.JSONException;
import org.json.JSONObject;

public class Record extends JSONObject{
	final String type;
	
	public static Record parse(String val){
		String[] ps = val.split("\\|");
		Record r = new Record(ps[0]);
		for(int i = 1; i < ps.length; i++){
			String field = ps[i];
			// Fields shorter than two characters are skipped. A repeated key keeps its last value.
			if(field.length() < 2) continue;
			String fType = field.substring(0, 2);
			String fVal = "";
			if(field.length() >= 3)
				fVal = field.substring(2);
			try{
				r.put(fType, fVal);
			}catch(JSONException e){}
		}
		return r;
	}
	
	public Record(String type){
		this.type = type;
	}
	
	public Record renameField(String oldF, String newF){
		Object val = this.remove(oldF);
		if(val != null)
			try{
				this.put(newF, val);
			}catch(JSONException e){}
		return this;
	}
}
