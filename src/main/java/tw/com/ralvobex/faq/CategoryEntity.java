/*
 * Holds one category's unitId, which list requests send as the Kind filter, and its display name
 * unitName.
 */
package tw.com.ralvobex.faq;

public class CategoryEntity {
  public String unitId;
  public String unitName;

  public String getUnitId() {
    return this.unitId;
  }
  public void setUnitId(String id) {
    this.unitId = id;
  }

  public String getUnitName() {
    return this.unitName;
  }
  public void setUnitName(String name) {
      this.unitName = name;
  }

}
