package app.animation;

import android.util.Property;
import android.view.ViewGroup;

import org.cydarel.paiesque.R;

/** A Property to control alpha values of children of a view. */
public final class ChildrenAlphaProperty extends Property {

  public static final ChildrenAlphaProperty childrenAlphaProperty = new ChildrenAlphaProperty(Float.class, "childrenAlpha");

  public ChildrenAlphaProperty(Class type, String name) {
    super(type, name);
  }

  @Override
  public final Object get(Object o) {
    // With no tag yet stored, children are reported as fully opaque.
    Float value = (Float) ((ViewGroup)o).getTag(R.id.mtrl_internal_children_alpha_tag);
    return value != null ? value : 1.0F;
  }

  @Override
  public final void set(Object o, Object value) {
    ViewGroup viewGroup = (ViewGroup)o;
    Float alphaValue = (Float)value;
    float alpha = alphaValue;
    // The tag holds the last value set, so get returns it even if a child's alpha changes
    // elsewhere; children added later are not updated.
    viewGroup.setTag(R.id.mtrl_internal_children_alpha_tag, alphaValue);
    int childCount = viewGroup.getChildCount();

    for(int i = 0; i < childCount; ++i) {
      viewGroup.getChildAt(i).setAlpha(alpha);
    }

  }
}
