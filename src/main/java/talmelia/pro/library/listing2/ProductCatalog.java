/*
 * Top of a three-level product tree of options, variants and sizes, each level keyed
 * case-insensitively, where "none" marks a missing level.
 */
package talmelia.pro.library.listing2;

import java.util.TreeMap;

public class ProductCatalog {

    public String key = null;

    public TreeMap<String, ProductOption> options = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public ProductCatalog(String _key) {
        key = _key;
    }

    /**
     * When both product names are "none", a fresh option named by size takes the row as its own
     * data, replacing any option with that key. When only product1 is "none", the row goes to the
     * option named product2, reused if present, with no variant. Otherwise it goes to option
     * product1 under variant product2.
     */
    public void addProduct(String product1, String product2, String size, String dims, String _sku, String _imageName, String _note) {
        ProductOption opt;
        String _size = null;
        String _product2 = null;
        if(product1.equals("none")) {
            if(product2.equals("none")) {
                opt = new ProductOption(size);
                _product2 = product2;
                _size = "none";
            }
            else {
                if(!options.containsKey(product2)) {
                    opt = new ProductOption(product2);
                    _size = size;
                }
                else {
                    opt = options.get(product2);
                    _size = size;
                }
                _product2 = "none";
            }
        }
        else {
            _product2 = product2;
            if(!options.containsKey(product1))
                opt = new ProductOption(product1);
            else
                opt = options.get(product1);
            _size = size;
        }

        opt.addOption(_product2, _size, dims, _sku, _imageName, _note);

        options.put(opt.key, opt);

    }

}
