/*
 * Holds one variant of a product option with its own dimensions, SKU, image and note, plus named
 * sizes in a case-insensitive map. A size of "none" fills the variant's own fields. Any other size
 * stores a new VariantSize under that name, replacing a same-named one, and sets the variant's SKU
 * to an empty string.
 */
package talmelia.pro.library.listing2;

import java.util.TreeMap;

public class OptionVariant {

    public String key = null;
    public double height = 0;
    public double width = 0;
    public String sku = null;
    public String imageName = null;
    public String note;

    public TreeMap<String, VariantSize> sizes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public OptionVariant(String _key) {
        key = _key;
    }

    public void addVariant(String size, String dims, String _sku, String _imageName, String _note) {
        if(size.equals("none")) {
            if(dims != null) {
                String[] whs = dims.split(",");
                width = Double.parseDouble(whs[0]);
                height = Double.parseDouble(whs[1]);
            }
            sku = _sku;
            imageName = _imageName;
            note = _note;
        }
        else {
            sku = "";
            VariantSize sz = new VariantSize(size);
            sz.setSize(dims, _sku, _imageName, _note);
            sizes.put(sz.key, sz);
        }
    }

}
