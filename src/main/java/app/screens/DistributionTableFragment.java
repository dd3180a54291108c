/*
 * Lays out a grid of per-user balance figures and fund balances, with a button for each user who
 * is owed money. onLayoutCells clears every header and cell and rebuilds them from the shared
 * BalanceCalculator: a header row, one row per active user, a spacer, a funds header, one row per
 * fund and a total row. Column widths depend on the scroll view's width, so the grid is rebuilt on
 * resume and again in completePicking. Tapping a distribute cell reaches onClick, which reads the
 * user id from the cell's tag and passes it to saveBalance.
 */
package app.screens;

import app.table.GridFragment;
import app.util.FormatHelper;
import app.util.LayoutUtilsKt;
import app.util.ViewUtils;
import app.util.TextHelper;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.EditAccess;
import com.lanritor.bandhelper.R;

import java.util.ArrayList;
import java.util.List;

public final class DistributionTableFragment extends GridFragment implements View.OnClickListener {
    /**
     * One calculator feeds the layout with users, summaries and funds, and also receives
     * saveBalance from onClick.
     */
    private final BalanceCalculator summary = new BalanceCalculator();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set spacing
        ViewUtils.Companion _utils_ = LayoutUtilsKt.utils;
        // Spacings are given in dp and converted to pixels. The cell spacing also enters the width
        // sums for the user column and the funds header below.
        this.setSectionSpacing(_utils_.dpToPx(this.getContext(), 10));
        this.setRowSpacing(_utils_.dpToPx(this.getContext(), 0));
        this.setCellSpacing(_utils_.dpToPx(this.getContext(), 5));
        this.setColumnSpacing(_utils_.dpToPx(this.getContext(), 10));
    }

    @Override
    public void onLayoutCells() {
        // Clearing first lets onLayoutCells run again, from onResume and completePicking, without
        // stacking duplicate rows.
        getHeaders().clear();
        getCells().clear();
        int scrollWidth;
        ScrollView scrollView = this.getScrollView();
        if (scrollView == null) {
            // Before the scroll view exists, the available width is taken as zero.
            scrollWidth = 0;
        } else {
            scrollWidth = scrollView.getWidth();
        }

        // dimensions for header row and column cells
        final ViewUtils.Companion viewUtils = LayoutUtilsKt.utils;
        int rowHeight = viewUtils.dpToPx(this.getContext(), 30);
        int hMargin = viewUtils.dpToPx(this.getContext(), 8);
        // Corner radius for every rounded cell background; the next value is passed as the last
        // bound of every label placed with setRelativeBounds.
        int _cornerRadius = viewUtils.dpToPx(this.getContext(), 10);
        int _hMarginPlusPadding = viewUtils.dpToPx(this.getContext(), 22);
        Typeface typeface = App.Companion.getInstance().getRegularFont();
        // set width of header row cells to minimum size
        int minHeaderWidth = viewUtils.dpToPx(this.getContext(), 90);
        // determine width of the distribute button from its label
        Paint paint = new Paint();
            paint.setTextSize(viewUtils.floatDpToPxExact(this.getContext(), 18f));
            paint.setTypeface(typeface);
        // The DISTRIBUTE text is measured with an 18dp size and the regular font so the button
        // column can be sized to it.
        float textWidth = paint.measureText(this.getContext().getString(R.string.DISTRIBUTE), 0, this.getContext().getString(R.string.DISTRIBUTE).length());
        // Adds a margin on each side and rounds, so a 100.4px text with a 16px margin gives 132.
        // The user column then gets whatever is left after five value columns, the button column
        // and the six gaps between seven columns: for example 1200 - 5*180 - 132 - 6*10 = 108
        // pixels.
        int textBasedWidth = kotlin.math.MathKt.roundToInt(textWidth + 2 * hMargin);
        // get width of user-name column
        int userColumnWidth = scrollWidth - 5 * minHeaderWidth - textBasedWidth -
                6 * this.getCellSpacing();

        // header row
        ArrayList<RelativeLayout> headerRow = new ArrayList<>();
        // Header order fixes column order. Index 0 lines up with column 0 of each user row, and so
        // on up to OWED at 5; the distribute column has no header.
        List<Integer> headerTexts = kotlin.collections.CollectionsKt.arrayListOf(new Integer[] {
                R.string.USER,
                R.string.INCOME,
                R.string.EXPENSES,
                R.string.RECEIVED,
                R.string.SAVED,
                R.string.OWED
        });
        for (Integer textResource : headerTexts) {
            int thisWidth = minHeaderWidth;
            // Only the user column takes the computed width; every other header uses the minimum
            // width.
            if (textResource == R.string.USER) thisWidth = userColumnWidth;
            String headerText = this.getContext().getString(textResource);
            // create cell
            RelativeLayout headerCell = new RelativeLayout(this.getContext());
            headerCell.setLayoutParams(new RelativeLayout.LayoutParams(thisWidth, rowHeight));
            // Rounded backgrounds use setBackground, which needs API 16. Older devices get a flat
            // background of the same colour value.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(_cornerRadius);
                gradientDrawable.setColor(App.Companion.getInstance().getSelectedIndex2());
                headerCell.setBackground(gradientDrawable);
            } else {
                headerCell.setBackgroundColor(App.Companion.getInstance().getSelectedIndex2());
            }
            // create label within cell
            TextView headerLabel = new TextView(this.getContext());
                headerLabel.setEnabled(false);
            // The label sits hMargin in from the left and half of that down, and is narrowed by
            // one margin on each side.
            viewUtils.setRelativeBounds(headerLabel, hMargin, hMargin / 2, thisWidth - 2 * hMargin,
                    _hMarginPlusPadding);
                headerLabel.setTypeface(App.Companion.getInstance().getRegularFont());
                headerLabel.setTextSize(18f);
            if (textResource != R.string.USER) {
                // right-align header except for user-name column
                headerLabel.setGravity(Gravity.RIGHT);
            }
            // Header and body labels all use the getSelectedIndex value as text colour, on a
            // getSelectedIndex2 header background.
            headerLabel.setTextColor(App.Companion.getInstance().getSelectedIndex());
            headerLabel.setText(headerText);
            headerCell.addView(headerLabel);
            headerRow.add(headerCell);
        }
        // add to table
        this.getCells().add(headerRow);

        // user rows
        for (UserInfo userInfo : summary.getActiveUsers()) {
            // Each user gets a summary computed once and read by all of that user's cells.
            String userId = userInfo.getId();
            String userLabel = userInfo.getLabel();
            final UserValues userSummary = summary.calculateSummary(userId);
            ArrayList<RelativeLayout> userRow = new ArrayList<>();
            // Seven columns: 0 is the user label, 1 to 5 are the summary values, and 6 is the
            // distribute button.
            for (int i = 0; i < 7; i++) {
                int thisWidth;
                if (i == 0) thisWidth = userColumnWidth;
                else if (i == 6) {
                    // When the button is not shown, continue drops column 6 altogether, so that
                    // row has six cells instead of seven. An owed value that parses to 0.0 or
                    // less, or any editAccess other than all, leaves the button out.
                    TextHelper.Helpers _helpers_ = TextHelper.Helpers;
                    // only show distribute button if all users can edit and the user is owed money
                    if (_helpers_.parseLeadingInt(App.Companion.getInstance().getSetting("editAccess")) != EditAccess.all.ordinal()
                            || _helpers_.parseLeadingDouble(userSummary.getLabel()) <= 0.0) continue;
                    // The button column is exactly as wide as the measured label plus its margins.
                    thisWidth = textBasedWidth;
                } else {
                    thisWidth = minHeaderWidth;
                }
                // get user summary element for this column
                String element;
                // Each case takes the UserValues getter whose value belongs under the header at
                // the same index, so a change of order here must be matched in headerTexts.
                switch (i) {
                    case 0:
                        element = userLabel;
                        break;
                    case 1:
                        element = userSummary.getName();
                        break;
                    case 2:
                        element = userSummary.getRole();
                        break;
                    case 3:
                        element = userSummary.getUsername();
                        break;
                    case 4:
                        element = userSummary.getStatus();
                        break;
                    case 5:
                        element = userSummary.getLabel();
                        break;
                    case 6:
                        element = this.getContext().getString(R.string.DISTRIBUTE);
                        break;
                    default:
                        element = "";
                        break;
                }
                // create cell
                RelativeLayout summaryCell = new RelativeLayout(this.getContext());
                summaryCell.setLayoutParams(new RelativeLayout.LayoutParams(thisWidth,
                        rowHeight));
                // create label within cell
                TextView summaryField = new TextView(this.getContext());
                    summaryField.setEnabled(false);
                viewUtils.setRelativeBounds(summaryField, hMargin, hMargin / 2,
                        thisWidth - 2 * hMargin, _hMarginPlusPadding);
                    summaryField.setTypeface(App.Companion.getInstance().getRegularFont());
                    summaryField.setTextSize(18f);
                // Columns 0 and 6 get a shaded rounded box coloured by the getColumnCount value;
                // columns 1 to 5 get right-aligned text with no box.
                if (i == 0 || i == 6) {
                    // shaded box for user-name and distribute columns
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        GradientDrawable gradientDrawable = new GradientDrawable();
                        gradientDrawable.setCornerRadius(_cornerRadius);
                        gradientDrawable.setColor(App.Companion.getInstance().getColumnCount());
                        summaryCell.setBackground(gradientDrawable);
                    } else {
                        summaryCell.setBackgroundColor(App.Companion.getInstance().getColumnCount());
                    }
                } else {
                    // right-align summary data except for user-name column
                    summaryField.setGravity(Gravity.RIGHT);
                }
                // Only the distribute cell is clickable, and its tag carries the user id that
                // onClick reads back.
                if (i == 6) {
                    summaryCell.setOnClickListener(this);
                    summaryCell.setTag(userId);
                }
                summaryField.setTextColor(App.Companion.getInstance().getSelectedIndex());
                summaryField.setText(element);
                summaryCell.addView(summaryField);
                userRow.add(summaryCell);
            }
            // add to table
            this.getCells().add(userRow);
        }

        // empty spacer row
        RelativeLayout buttonCell = new RelativeLayout(this.getContext());
        // A single 40dp square cell forms an empty row that separates the user rows from the funds
        // block.
        buttonCell.setLayoutParams(new RelativeLayout.LayoutParams(viewUtils.dpToPx(this.getContext(), 40),
                viewUtils.dpToPx(this.getContext(), 40)));
        this.getCells().add(kotlin.collections.CollectionsKt.arrayListOf(new RelativeLayout[] {buttonCell}));

        int fundLabelWidth = viewUtils.dpToPx(this.getContext(), 200);
        // The funds header spans a fund row's label and amount cells plus the one spacing gap
        // between them, for example 200 + 90 dp plus the cell spacing, in pixels.
        int fundsHeaderWidth = fundLabelWidth + minHeaderWidth +
                this.getCellSpacing();

        // funds header row
        RelativeLayout fundsHeaderCell = new RelativeLayout(this.getContext());
        fundsHeaderCell.setLayoutParams(new RelativeLayout.LayoutParams(fundsHeaderWidth,
                rowHeight));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(_cornerRadius);
            gradientDrawable.setColor(App.Companion.getInstance().getSelectedIndex2());
            fundsHeaderCell.setBackground(gradientDrawable);
        } else {
            fundsHeaderCell.setBackgroundColor(App.Companion.getInstance().getSelectedIndex2());
        }
        // create label within cell
        TextView fundsHeader = new TextView(this.getContext());
            fundsHeader.setEnabled(false);
        viewUtils.setRelativeBounds(fundsHeader, hMargin, hMargin / 2,
                fundsHeaderWidth - 2 * hMargin, _hMarginPlusPadding);
            fundsHeader.setTypeface(App.Companion.getInstance().getRegularFont());
            fundsHeader.setTextSize(18f);
            fundsHeader.setTextColor(App.Companion.getInstance().getSelectedIndex());
            fundsHeader.setText(this.getContext().getString(R.string.FUNDS));
        fundsHeaderCell.addView(fundsHeader);
        // add to collection
        this.getCells().add(kotlin.collections.CollectionsKt.arrayListOf(new RelativeLayout[] {fundsHeaderCell}));

        ArrayList<FundEntry> funds = summary.getFundBalances();
        // The running total is summed from each row's displayed balance text as read by
        // parseLeadingDouble. On the total pass, it is added after it has already been shown,
        // which changes nothing on screen.
        double fundsTotal = 0;
        // end is fixed before the loop, so the extra pass at i == end always gives the total row,
        // even when there are no funds.
        int end = funds.size();
        // one row per fund, then a row with the total of all funds
        for (int i = 0; i <= end; i++) {
            String fundTitle;
            String fundAmount;
            // Indices below the fund count are fund rows. The final pass labels the row TOTAL in
            // capitals and formats fundsTotal with the app's number format and the negativeFormat
            // setting.
            if (i < funds.size()) {
                FundEntry fundEntry = funds.get(i);
                fundTitle = fundEntry.getName();
                fundAmount = fundEntry.getBalance();
            } else {
                TextHelper.Helpers _helpers_ = TextHelper.Helpers;
                int negativeFormat = _helpers_.parseLeadingInt(App.Companion.getInstance().getSetting("negativeFormat"));
                fundTitle = this.getContext().getString(R.string.TOTAL).toUpperCase();
                fundAmount = FormatHelper.Formatter.formatCurrency(App.Companion.getInstance().getNumberFormat(), fundsTotal, negativeFormat);
            }

            // fund row
            // label portion
            RelativeLayout fundLabelCell = new RelativeLayout(this.getContext());
            // The label part has a fixed 200dp width and the amount part has the minimum column
            // width, so together they fill the funds header width.
            fundLabelCell.setLayoutParams(new RelativeLayout.LayoutParams(fundLabelWidth,
                    rowHeight));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(_cornerRadius);
                gradientDrawable.setColor(App.Companion.getInstance().getColumnCount());
                fundLabelCell.setBackground(gradientDrawable);
            } else {
                fundLabelCell.setBackgroundColor(App.Companion.getInstance().getColumnCount());
            }
            // create label within cell
            TextView fundLabel = new TextView(this.getContext());
                fundLabel.setEnabled(false);
            viewUtils.setRelativeBounds(fundLabel, hMargin, hMargin / 2,
                    fundLabelWidth - 2 * hMargin, _hMarginPlusPadding);
                fundLabel.setTypeface(App.Companion.getInstance().getRegularFont());
                fundLabel.setTextSize(18f);
                fundLabel.setTextColor(App.Companion.getInstance().getSelectedIndex());
                fundLabel.setText(fundTitle);
            fundLabelCell.addView(fundLabel);

            // amount portion
            RelativeLayout fundAmountCell = new RelativeLayout(this.getContext());
            // The amount cell has no background and right-aligns its text, like the value columns
            // above.
            fundAmountCell.setLayoutParams(new RelativeLayout.LayoutParams(minHeaderWidth,
                    rowHeight));
            // create label within cell
            TextView fundAmountField = new TextView(this.getContext());
                fundAmountField.setEnabled(false);
            viewUtils.setRelativeBounds(fundAmountField, hMargin, hMargin / 2,
                    minHeaderWidth - 2 * hMargin, _hMarginPlusPadding);
                fundAmountField.setTypeface(App.Companion.getInstance().getRegularFont());
                fundAmountField.setTextSize(18f);
                fundAmountField.setTextColor(App.Companion.getInstance().getSelectedIndex());
            // right-align amount column
            fundAmountField.setGravity(Gravity.RIGHT);
                fundAmountField.setText(fundAmount);
            fundAmountCell.addView(fundAmountField);

            // add both cells to row
            this.getCells().add(kotlin.collections.CollectionsKt.arrayListOf(new RelativeLayout[] {fundLabelCell,
                    fundAmountCell}));
            // add to fund total
            fundsTotal += TextHelper.Helpers.parseLeadingDouble(fundAmount);
        }
    }

    @Override
    public void onResume() {
        // Cells are rebuilt before the base class resumes.
        this.onLayoutCells();
        super.onResume();
    }

    /** Rebuilds the cells once the scroll view has its width, which sizes the user column, before the base class places them. */
    @Override
    public void completePicking() {
        this.onLayoutCells();
        super.completePicking();
    }

    @Override
    public void onClick(@org.jetbrains.annotations.Nullable View view) {
        // A null view is ignored. Otherwise the tag must hold the user id set in onLayoutCells,
        // because toString is called on it directly.
        if (view != null) {
            String userId = view.getTag().toString();
            this.summary.saveBalance(userId);
        }
    }
}
