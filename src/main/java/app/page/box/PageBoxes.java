/*
 * Loads the boxes of one page from the file named by the page's boxes field, resolved against the
 * product's directory and parsed by PathEncoder.parsePlist. It also filters those boxes by type.
 * Page width and height come from the same file and stay 0 when no file is named.
 */
package app.page.box;

import android.util.Log;

import app.content.ContentProduct;
import app.material.data.Page;
import app.path.PathEncoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PageBoxes {
    public final ContentProduct product;
    public final Page boxFile;
    public final ArrayList<PageBox> boxes;
    public float pageWidth = 0;
    public float pageHeight = 0;

    public PageBoxes(ContentProduct product, Page boxFile) {
        this.boxes = new ArrayList<>();
        this.product = product;
        this.boxFile = boxFile;

        String boxFilePath;
        if( boxFile.boxes != null && boxFile.boxes.length() > 0 ) {
            boxFilePath = new File(product.uri.getPath(), boxFile.boxes).getAbsolutePath();
        } else {
            boxFilePath = null;
        }
        try {
            // Any failure while loading is only printed; boxes read before it are kept and the
            // rest are missing.
            if( boxFilePath != null ) {
                Log.d("PageBoxes", "loading box file " + boxFilePath );
                Map<String,Object> pageRoot = PathEncoder.parsePlist( boxFilePath );

                this.pageWidth = Float.valueOf(""+pageRoot.get("MLPageWidth"));
                this.pageHeight = Float.valueOf(""+pageRoot.get("MLPageHeight"));

                if( pageRoot.containsKey("MLPageBoxes") ) {
                    ArrayList<Map<String,Object>> pageBoxes = (ArrayList<Map<String,Object>>)pageRoot.get("MLPageBoxes");
                    for (Map<String,Object> pageBox : pageBoxes) {
                        // Skipped because PageBox switches on this value and cannot take null.
                        if( pageBox.get("MLBoxType") == null )
                            continue;
                        PageBox box = new PageBox( this, pageBox );
                        this.boxes.add(box);
                    }
                }
            }
        } catch( Throwable th ) {
            th.printStackTrace();
        }
    }

    public ArrayList<PageBox> filterByType(List<String> types) {
        ArrayList<PageBox> filtered = new ArrayList<>();
        for( PageBox box : this.boxes ) {
            // Matches with List.contains, so types compare by equals and the result keeps page
            // order.
            if( types.contains(box.type) )
                filtered.add(box);
        }
        return filtered;
    }
}
