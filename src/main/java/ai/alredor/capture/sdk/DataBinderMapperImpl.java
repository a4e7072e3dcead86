/*
 * Maps data-binding layout resources to their generated binding classes. A layout id is first
 * translated through INTERNAL_LAYOUT_ID_LOOKUP into a small internal code, and then the root
 * view's tag picks the binding class. getLayoutId works the other way, from a tag string to a
 * layout resource. The lookup tables are filled in static initializers and are only read
 * afterwards. collectDependencies links in the base adapters mapper.
 */
package ai.alredor.capture.sdk;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.databinding.FeedbackFormBinding;
import app.databinding.FeedbackScrollFormBinding;
import app.databinding.RecordDialogBindingImpl;
import app.databinding.RecordListBindingImpl;
import app.databinding.ThankYouBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ACTIVITYISSUE = 1;

  private static final int LAYOUT_ACTIVITYONBORDINGSCREEN = 2;

  private static final int LAYOUT_ACTIVITYREDPENWIDGETSCREEN = 3;

  private static final int LAYOUT_FLOATINGLAYOUT = 4;

  /**
   * Codes start at 1 so that SparseIntArray.get's default of 0 marks a layout that was never
   * registered.
   */
  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(4);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_issue, LAYOUT_ACTIVITYISSUE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_on_bording_screen, LAYOUT_ACTIVITYONBORDINGSCREEN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_alredor_widget_screen, LAYOUT_ACTIVITYREDPENWIDGETSCREEN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.floating_layout, LAYOUT_FLOATINGLAYOUT);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Example: R.layout.floating_layout gives 4 and reaches the last case. A layout not put above
    // gives 0, and the method returns null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is the only way to tell variants of one layout apart, so a missing tag throws
      // instead of returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYISSUE: {
          // activity_issue has a landscape variant and a default variant, each with its own
          // binding class; any other tag throws.
          if ("layout-land/activity_issue_0".equals(tag)) {
            return new FeedbackScrollFormBinding(component, view);
          }
          if ("layout/activity_issue_0".equals(tag)) {
            return new FeedbackFormBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_issue is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYONBORDINGSCREEN: {
          if ("layout/activity_on_bording_screen_0".equals(tag)) {
            return new ThankYouBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_on_bording_screen is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYREDPENWIDGETSCREEN: {
          if ("layout/activity_alredor_widget_screen_0".equals(tag)) {
            return new RecordListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_alredor_widget_screen is invalid. Received: " + tag);
        }
        case  LAYOUT_FLOATINGLAYOUT: {
          if ("layout/floating_layout_0".equals(tag)) {
            return new RecordDialogBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for floating_layout is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // For multi-root views, only the first view's tag is checked. Every path returns null,
    // including a null or empty array.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag and an unknown tag both give 0, the same not-found value that
    // INTERNAL_LAYOUT_ID_LOOKUP uses.
    if (tag == null) {
      return 0;
    }
    // Example: "layout-land/activity_issue_0" and "layout/activity_issue_0" both return
    // R.layout.activity_issue.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only id 0 is registered, so any other id returns null from SparseArray.get.
    return InnerBrLookup.sKeys.get(localId);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  public static class InnerBrLookup {
    public static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }

  public static class InnerLayoutIdLookup {
    /**
     * Five tags for four layouts, because activity_issue has two variant tags.
     */
    public static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(5);

    static {
      sKeys.put("layout-land/activity_issue_0", R.layout.activity_issue);
      sKeys.put("layout/activity_issue_0", R.layout.activity_issue);
      sKeys.put("layout/activity_on_bording_screen_0", R.layout.activity_on_bording_screen);
      sKeys.put("layout/activity_alredor_widget_screen_0", R.layout.activity_alredor_widget_screen);
      sKeys.put("layout/floating_layout_0", R.layout.floating_layout);
    }
  }
}
