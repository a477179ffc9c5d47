// Host stand-in: GeckoLib's GeoBone (a named bone with visibility, rotation and children).
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.Nullable;

public class GeoBone {
    @Nullable private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private boolean hidden;
    private float rotX, rotY, rotZ;

    public GeoBone(@Nullable GeoBone parent, String name) {
        this.parent = parent;
        this.name = name;
        // The child attaches itself to its parent here, while GeckoLib's constructor takes more
        // arguments and leaves attaching children to the model baker.
        if (parent != null) parent.children.add(this);
    }

    public String getName() { return name; }

    @Nullable public GeoBone getParent() { return parent; }

    public List<GeoBone> getChildBones() { return children; }

    public boolean isHidden() { return hidden; }

    public void setHidden(boolean hidden) { this.hidden = hidden; }

    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }

    public void setRotX(float rotX) { this.rotX = rotX; }
    public void setRotY(float rotY) { this.rotY = rotY; }
    public void setRotZ(float rotZ) { this.rotZ = rotZ; }
}
