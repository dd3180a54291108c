/*
 * Shows one document inside a picker screen. onViewCreated builds the transpose toolbar, finds the
 * content layout and gives it the app background. When the screen is active, completePicking
 * creates a DocumentViewer, adds it to that layout, loads the document under documentKey, and
 * links the viewer, toolbar and document button to each other. The later picker callbacks drive
 * that viewer: finishing selects the first page, stopping cancels a pending scroll, dismissal
 * closes the document, and the viewer's onFinished callback sets the title to its name. The caller
 * must set document and documentButton before completePicking runs, since their getters throw
 * while the fields are null.
 */
package app.screens;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.base.ImportPickerFragment;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.buttons.DocumentButton;
import com.lanritor.bandhelper.helpers.DocumentViewer;
import com.lanritor.bandhelper.helpers.TransposeToolbar;

import kotlin.jvm.internal.Intrinsics;

public final class DocumentFragment extends ImportPickerFragment implements DocumentViewer.ViewerCallback {

    /**
     * Passed to loadDocument along with the document; nothing here checks it for null.
     */
    private String documentKey;

    /**
     * Set in onViewCreated. Until then getContentView throws UninitializedPropertyAccessException
     * instead of returning null, and the other public fields below follow the same rule through
     * their getters.
     */
    public RelativeLayout contentView;

    public final RelativeLayout getContentView() {
        RelativeLayout view = this.contentView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentView");
        }

        return view;
    }

    public final void setContentView(RelativeLayout contentView) {
        Intrinsics.checkParameterIsNotNull(contentView, "<set-?>");
        this.contentView = contentView;
    }

    /**
     * Created only in completePicking while the screen is active. Each picker and viewer callback
     * below reaches it through getDocumentViewer and throws if it has not been created yet.
     */
    public DocumentViewer documentViewer;

    public final DocumentViewer getDocumentViewer() {
        DocumentViewer viewer = this.documentViewer;
        if (viewer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("documentViewer");
        }

        return viewer;
    }

    public final void setDocumentViewer(DocumentViewer documentViewer) {
        Intrinsics.checkParameterIsNotNull(documentViewer, "<set-?>");
        this.documentViewer = documentViewer;
    }

    /**
     * The caller supplies this before picking completes; like the other setters here, setDocument
     * rejects null through the parameter check.
     */
    public String document;

    public final String getDocument() {
        String value = this.document;
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("document");
        }

        return value;
    }

    public final void setDocument(String document) {
        Intrinsics.checkParameterIsNotNull(document, "<set-?>");
        this.document = document;
    }

    public TransposeToolbar transposeToolbar;

    public final TransposeToolbar getTransposeToolbar() {
        TransposeToolbar toolbar = this.transposeToolbar;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("transposeToolbar");
        }

        return toolbar;
    }

    public final void setTransposeToolbar(TransposeToolbar transposeToolbar) {
        Intrinsics.checkParameterIsNotNull(transposeToolbar, "<set-?>");
        this.transposeToolbar = transposeToolbar;
    }

    public DocumentButton documentButton;

    public final DocumentButton getDocumentButton() {
        DocumentButton button = this.documentButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("documentButton");
        }

        return button;
    }

    public final void setDocumentButton(DocumentButton documentButton) {
        Intrinsics.checkParameterIsNotNull(documentButton, "<set-?>");
        this.documentButton = documentButton;
    }

    public final void setDocumentKey(String documentKey) {
        this.documentKey = documentKey;
    }

    @Override
    public void onPickerFinished() {
        super.onPickerFinished();
        this.getDocumentViewer().selectFirstPage();
    }

    @Override
    public void onPickerStopped() {
        super.onPickerStopped();
        this.getDocumentViewer().cancelScheduledScroll();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        return inflater.inflate(R.layout.document_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // Built here, before completePicking runs, because completePicking hands it to the viewer
        // through getTransposeToolbar.
        this.setTransposeToolbar(new TransposeToolbar(this.getActivity(), this));
        View contentView = view.findViewById(R.id.content_view);
        Intrinsics.checkExpressionValueIsNotNull(contentView, "view.findViewById(R.id.content_view)");
        this.setContentView((RelativeLayout)contentView);
        // View.setBackground exists only from API 16, so older versions fall back to
        // setBackgroundColor.
        if (Build.VERSION.SDK_INT >= 16) {
            RelativeLayout layout = this.getContentView();
            BitmapDrawable backgroundDrawable = App.Companion.getInstance().getBackgroundDrawable();
            Drawable background = null;
            if (backgroundDrawable != null) {
                // A new drawable from the shared background's ConstantState gives this layout its
                // own instance, so its bounds and callback are not shared with other views. If
                // there is no background or no constant state, background stays null and
                // setBackground clears it.
                Drawable.ConstantState constantState = backgroundDrawable.getConstantState();
                if (constantState != null) {
                    background = constantState.newDrawable();
                }
            }

            layout.setBackground(background);
        } else {
            this.getContentView().setBackgroundColor(App.Companion.getInstance().getMaxZoom());
        }

    }

    @Override
    public void completePicking() {
        // Only an active screen builds and loads a viewer; an inactive one just runs the base
        // step.
        if (this.getActive()) {
            this.setDocumentViewer(App.Companion.getInstance().createDocumentViewer(this));
            this.getDocumentViewer().setTransposeToolbar(this.getTransposeToolbar());
            this.getContentView().addView(this.getDocumentViewer());
            // The viewer is already in the layout and holds the toolbar when loadDocument runs,
            // and any scroll pending after the load is cancelled at once.
            this.getDocumentViewer().loadDocument(this.getDocument(), this.documentKey);
            this.getDocumentViewer().cancelScheduledScroll();
            // The button and the viewer each keep a reference to the other, so both setters are
            // needed.
            this.getDocumentViewer().setDocumentButton(this.getDocumentButton());
            this.getDocumentButton().setDocumentViewer(this.getDocumentViewer());
        }

        super.completePicking();
        // This check runs after super.completePicking. For an inactive screen it reads the viewer,
        // which must already exist from an earlier active completePicking.
        if (!this.getActive() && this.getDocumentViewer().getFullScreen()) {
            this.getDocumentViewer().reapplyDisplayState();
        }

    }

    @Override
    public void onFinished() {
        // Called back by the viewer, which createDocumentViewer received this fragment for.
        this.setPickerTitle(this.getDocumentViewer().getName());
    }

    @Override
    public void onPickerDismissed(android.support.v4.app.Fragment fm) {
        super.onPickerDismissed(fm);
        // The base dismissal runs first, then the document is closed.
        this.getDocumentViewer().closeDocument();
    }
}
