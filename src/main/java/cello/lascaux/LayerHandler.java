package cello.lascaux;
// STUB (to be replaced)
import cello.lui.*;
class LayerHandler {
    LayerListItem item; int layerID; String layerName; PixelLayer pl; boolean visible;
    LayerHandler(int id, lList list, LayerManager lm, PixelLayer pl) { this.layerID = id; this.pl = pl; item = new LayerListItem(); }
    void setMixType(int m) { }
    void setOpacity(int o) { }
    void setSelected(boolean b) { }
    void setVisible(boolean b) { }
    void updateThumb() { }
    class LayerListItem extends lListItem {
        LayerListItem() { super(""); }
        LayerHandler getLH() { return LayerHandler.this; }
    }
}
