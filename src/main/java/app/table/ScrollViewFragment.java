/*
 * Base fragment that inflates the scroll_view layout and caches its scroll view, content view and
 * header view for subclasses such as GridFragment. The getters return null until onViewCreated has
 * run.
 */
package app.table;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.base.ImportPickerFragment;

import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.subclasses.ALScrollView;

import kotlin.jvm.internal.Intrinsics;

public class ScrollViewFragment extends ImportPickerFragment {
    private ALScrollView scrollView;
    private LinearLayout contentView;
    private RelativeLayout headerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.scroll_view, container, false);
    }

    public final ALScrollView getScrollView() {
        return this.scrollView;
    }

    public final LinearLayout getContentView() {
        return this.contentView;
    }

    public final RelativeLayout getHeaderView() {
        return this.headerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // The lookups run after the base onViewCreated and return null when the layout lacks a
        // given id.
        this.scrollView = view.findViewById(R.id.scroll_view);
        this.contentView = view.findViewById(R.id.content_view);
        this.headerView = view.findViewById(R.id.header_view);
        RelativeLayout footerView = view.findViewById(R.id.footer_view);
    }
}
