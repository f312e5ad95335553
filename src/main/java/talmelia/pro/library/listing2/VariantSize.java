/*
 * Leaf of the product tree holding one size's dimensions, SKU, image and note; label and hint
 * start empty and are not set here.
 */
package talmelia.pro.library.listing2;

public class VariantSize {

    public String key = null;
    public double height = 0;
    public double width = 0;
    public String sku = null;
    public String imageName = null;
    public String note = null;
    public String label = "";
    public String hint = "";

    public VariantSize(String k) {
        key = k;
    }

    public void setSize(String dims, String sk, String img, String nt) {
        if(dims != null) {
            // dims is "width,height"; null keeps the current dimensions, and fewer than two parts
            // or a non-number throws.
            String[] whs = dims.split(",");
            width = Double.parseDouble(whs[0]);
            height = Double.parseDouble(whs[1]);
        }
        sku = sk;
        imageName = img;
        note = nt;

    }

    /**
     * Takes height before width, the reverse of the order in the dims string.
     */
    public void setDimensions(double h, double w, String sk, String img, String nt) {
        height = h;
        width = w;
        sku = sk;
        imageName = img;
        note = nt;
    }

}
