/*
 * Pairs a category level number and its display name with a base code, as a mutable holder with
 * public fields and matching accessors.
 */
package jp.co.talvito.rfmeister.data;

public class CategoryLevelItems {

    public int BaseCode = 0;
    public int CategoryLevel = 0;
    public String CategoryLevelName = "";

    /**
     * Keeps the defaults 0 and 0 and an empty name.
     */
    public CategoryLevelItems(){
    }

    /**
     * Parameter order is level, name, base code, which is not the field order.
     */
    public CategoryLevelItems(int categoryLevel, String categoryLevelName, int baseCode) {
        CategoryLevel = categoryLevel;
        CategoryLevelName = categoryLevelName;
        BaseCode = baseCode;
    }

    public int getBaseCode() {
        return BaseCode;
    }

    public void setBaseCode(int baseCode) {
        BaseCode = baseCode;
    }

    public int getCategoryLevel() {
        return CategoryLevel;
    }

    public void setCategoryLevel(int categoryLevel) {
        CategoryLevel = categoryLevel;
    }

    public String getCategoryLevelName() {
        return CategoryLevelName;
    }

    public void setCategoryLevelName(String categoryLevelName) {
        CategoryLevelName = categoryLevelName;
    }
}
