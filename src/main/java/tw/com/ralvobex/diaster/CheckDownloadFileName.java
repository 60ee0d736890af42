/*
 * Joins area and zone names into a PDF name, e.g. "A" and "B" give "AB.pdf".
 */
package tw.com.ralvobex.diaster;

public class CheckDownloadFileName {
	public String areaID;
	public String areaName;
	public String zoneName;
	
	public String getDownloadFileName() {
		return areaName + zoneName +".pdf";
	}
}
