/*
 * Shows a menu of three navigation cells and opens the matching screen when one is chosen. Stage
 * plots sits in a first section, and notes and contact info in a second. Each cell's action holds
 * this fragment and forwards its String argument to openSection, which builds a new screen for a
 * known id. Contact info goes to the main view's detail controller when split view is active;
 * every other case is shown through the App singleton.
 */
package app.screens;

import android.os.Bundle;

import app.table.SectionData;
import app.table.TableFragment;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.jvm.internal.Intrinsics;

public final class StagePlotsMenuFragment extends TableFragment {
   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The flags are set before super.onCreate so the base class's creation code already sees
      // them.
      this.setUseBackgroundImage(true);
      this.setShowShortcuts(true);
      super.onCreate(savedInstanceState);
   }

   @Override
   public void loadData() {
      this.addSection(new SectionData(""));
      ListItem stagePlotsListItem = new ListItem("stagePlots");
      stagePlotsListItem.setItemType(ListItem.ItemType.navigation);
      String title = this.getContext().getString(TextHelper.helpers.localizeHeading(this.getContext(), R.string.STAGE_PLOTS));
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(S…t, R.string.STAGE_PLOTS))");
      stagePlotsListItem.setTitle(title);
      stagePlotsListItem.setAction(new StagePlotsSelector(this));
      stagePlotsListItem.setSelectable(true);
      stagePlotsListItem.setIconResource(2131099948);
      // These cells use the third accent color from the App singleton, not the background color
      // that the repertoire chooser uses.
      stagePlotsListItem.setColor(App.Companion.getInstance().getAccentColor3());
      this.addCell(this.getSectionCount(), stagePlotsListItem);
      this.addSection(new SectionData(""));
      ListItem notesListItem = new ListItem("notes");
      notesListItem.setItemType(ListItem.ItemType.navigation);
      title = this.getContext().getString(TextHelper.helpers.localizeHeading(this.getContext(), R.string.NOTES));
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(S…context, R.string.NOTES))");
      notesListItem.setTitle(title);
      notesListItem.setAction(new NotesSelector(this));
      notesListItem.setSelectable(true);
      notesListItem.setIconResource(2131099933);
      notesListItem.setColor(App.Companion.getInstance().getAccentColor3());
      this.addCell(this.getSectionCount(), notesListItem);
      ListItem contactInfoListItem = new ListItem("contactInfo");
      contactInfoListItem.setItemType(ListItem.ItemType.navigation);
      title = this.getContext().getString(TextHelper.helpers.localizeHeading(this.getContext(), R.string.CONTACT_INFO));
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(S…, R.string.CONTACT_INFO))");
      contactInfoListItem.setTitle(title);
      contactInfoListItem.setAction(new ContactInfoSelector(this));
      contactInfoListItem.setSelectable(true);
      contactInfoListItem.setIconResource(2131099921);
      contactInfoListItem.setColor(App.Companion.getInstance().getAccentColor3());
      this.addCell(this.getSectionCount(), contactInfoListItem);
   }

   public final void openSection(String id) {
      Intrinsics.checkNotNullParameter(id, "id");
      TableFragment fragment = null;
      // Matches on the string's hashCode first, then confirms with equals, so a different string
      // with a colliding hash still leaves fragment null.
      switch (id.hashCode()) {
         case 40561902:
            if (id.equals("contactInfo")) {
               fragment = new ContactInfoFragment();
            }
            break;
         case 105008833:
            if (id.equals("notes")) {
               fragment = new NotesFragment();
            }
            break;
         // This is the last case, so no break is needed before the switch ends.
         case 1105693524:
            if (id.equals("stagePlots")) {
               fragment = new StagePlotListFragment();
            }
      }

      if (fragment != null) {
         // Contact info goes onto the main view's stack when it can take another screen
         if (Intrinsics.areEqual(id, "contactInfo")) {
            App.Companion companion = App.Companion;
            // In split view the screen is handed to setDetailController and the method returns
            // early, skipping showFragment. Otherwise contact info falls through to showFragment
            // like the other two.
            if (companion.getInstance().getMainView().isSplitView()) {
               companion.getInstance().getMainView().setDetailController(fragment);
               return;
            }
         }

         App.Companion.getInstance().showFragment(this.getActivity(), fragment, false);
      }

   }

   @Override
   public void completePicking() {
      this.setPickerTitle(this.getContext().getString(R.string.STAGE_PLOTS));
      // Reloads the table before setting the menu flags and delegating to the base class; the
      // repertoire chooser's completePicking does no reload.
      this.reload(true, false);
      this.setMenuFlags(true, false);
      super.completePicking();
   }
}
