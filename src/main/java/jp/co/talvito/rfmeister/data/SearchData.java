/*
 * One row of the multi-item-code search list: item code, item name and whether the row is checked.
 */
package jp.co.talvito.rfmeister.data;

// 複数品番検索リストの1件
public class SearchData {

    private String itemCode;
    private String itemName;
    /**
     * False until setChecked is called.
     */
    private boolean checked;

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
