/*
 * Holds one product option's own dimensions, SKU, image and note, and its variants in a
 * case-insensitive map filled by addOption.
 */
package talmelia.pro.library.listing2;

import java.util.TreeMap;

public class ProductOption {

    public String key = null;
    public double height = 0;
    public double width = 0;
    public String sku = null;
    public String imageName = null;
    public String note = null;
    public TreeMap<String, OptionVariant> variants = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public ProductOption(String opt) {
        key = opt;
    }

    /**
     * A size of "none" writes the row to this option's own fields. Otherwise the option's SKU
     * becomes an empty string; variant "none" makes a new variant named by size that holds the
     * row, replacing a same-named one, and any other variant is reused or created before the size
     * is added under it.
     */
    public void addOption(String variant, String size, String dims, String _sku, String _imageName, String _note) {
        if (size.equals("none")) {
            if(dims != null) {
                String[] dimsList = dims.split(",");
                width = Double.parseDouble(dimsList[0]);
                height = Double.parseDouble(dimsList[1]);
            }
            sku = _sku;
            imageName = _imageName;
            note = _note;
        } else {
            boolean noVariant = variant.equals("none");
            OptionVariant v;
            sku = "";
            if(noVariant) {
                v = new OptionVariant(size);
                v.addVariant("none", dims, _sku, _imageName, _note);
                variants.put(v.key, v);
            }
            else {
                if(!variants.containsKey(variant))
                    v = new OptionVariant(variant);
                else
                    v = variants.get(variant);
                v.addVariant(size, dims, _sku, _imageName, _note);
                variants.put(v.key, v);
            }
        }
    }

}
