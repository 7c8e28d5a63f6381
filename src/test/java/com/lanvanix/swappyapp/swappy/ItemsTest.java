/*
 * Drives the items section of the app through Robolectric: opening the item list from the left
 * menu, adding and editing an item in EditItemActivity, and viewing or deleting it in
 * ItemActivity. Each test works the views by clicks and typing, then checks the result in three
 * places: started intents and alerts, shared preferences keyed by item id, and the test server's
 * own records read back through call. The private helpers are meant to be used in order. openItems
 * signs in and opens the section, and list then waits for the adapter to hold an exact row count.
 */
package com.lanvanix.swappyapp.swappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.edmodo.rangebar.RangeBar;
import com.lanvanix.swappyapp.swappy.utility.Constant;
import com.lanvanix.swappyapp.swappy.utility.ExtendedGallery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import server.SwappyServer;
import java.util.Base64;

public class ItemsTest extends AppTest {

    /** Signs in, starts the app and chooses Items in the left menu. */
    private static ActivityController<MainActivity> openItems(String email) throws Exception {
        // The user must be signed in before MainActivity starts, because the section content loads
        // for that account.
        signIn(email, "Fay");
        ActivityController<MainActivity> main = startMain();
        waitForLoads();
        // The Items entry sits in the left menu, so the menu button has to be clicked before the
        // entry can be reached.
        main.get().findViewById(R.id.button_menu).performClick();
        main.get().findViewById(R.id.items).performClick();
        // The list belongs to the items section's content, which may not be in the view tree right
        // after the click. The helper therefore waits until the view can be found at all.
        waitFor(() -> ((ListView) main.get().findViewById(R.id.item_list)) != null);
        return main;
    }

    /**
     * The view is looked up once, and the wait then polls its adapter. The helper returns only
     * when the adapter exists and holds exactly count rows, so a count of 0 also works as a wait
     * for an empty result.
     */
    private static ListView list(Activity main, int count) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.item_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /**
     * Reads the item's pictures straight from the server. The tests read each entry's imageId,
     * index (slot position, starting at 0) and url.
     */
    private static JSONArray serverPictures(int itemId) throws Exception {
        return call("getItemPics", Constant.KEY_ITEM_ID, "" + itemId).getJSONArray("images");
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * String.valueOf is given a CharSequence typed as Object, so a field with no error yields the
     * text "null", not null. LoginTest's helper of the same name returns a real null instead.
     */
    private static String error(Activity activity, int id) {
        return String.valueOf(((EditText) activity.findViewById(id)).getError());
    }

    /** Taps a picture slot, chooses the camera, which fills the file it was given. */
    private static void takePhoto(EditItemActivity edit, int slot) throws Exception {
        // Registers MediaScanner under the media store authority. The output Uri the editor
        // creates for the camera then resolves, through MediaScanner.files, to a file the test can
        // write.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        edit.findViewById(slot).performClick();
        // In the picture slot dialog, choice 0 is the camera.
        chooseFromDialog(0);
        ShadowActivity.IntentForResult capture = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextStarted().getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Acts as the camera app by writing picture bytes into the exact file named in
        // EXTRA_OUTPUT.
        FileOutputStream file = new FileOutputStream(MediaScanner.files.get(output));
        file.write(picture(0x228844));
        file.close();
        // The result carries no data intent. The editor must therefore read the picture from the
        // file it handed out, not from the result.
        shadowOf(edit).receiveResult(capture.intent, Activity.RESULT_OK, null);
    }

    /**
     * Covers adding a new item, the field checks on save, and where each picture lands.
     */
    @Test
    public void addItemWithAlbumAndCameraPictures() throws Exception {
        ActivityController<MainActivity> main = openItems("fay@example.com");
        // On the items section the right title-bar button is the add button, and it opens the
        // editor with new_item set.
        main.get().findViewById(R.id.button_right_menu).performClick();
        Intent add = nextStarted();
        assertTrue(add.getBooleanExtra("new_item", false));
        EditItemActivity edit = open(add);
        // Opening the editor for a new item first shows a notice alert. It must be confirmed
        // before the form can be used.
        assertAlert(text(R.string.item_add_spam));
        confirm();
        RangeBar prices = (RangeBar) edit.findViewById(R.id.price_rangeBar);
        // The price bar starts at indices 1 and 7, which are shown as $10-100 and later saved as
        // the prices "10" and "100".
        assertEquals(1, prices.getLeftIndex());
        assertEquals(7, prices.getRightIndex());
        assertEquals("$10-100", ((TextView) edit.findViewById(R.id.price_range_value)).getText().toString());

        // A save with nothing filled in reports the missing picture as an alert first. After that
        // alert, the description and name fields both carry their own errors.
        edit.findViewById(R.id.save_item_button).performClick();
        assertAlert(text(R.string.item_add_image_error));
        confirm();
        assertEquals(text(R.string.item_add_desc_error), error(edit, R.id.item_description));
        assertEquals(text(R.string.item_add_name_error), error(edit, R.id.item_name));

        // Slot 4 is tapped, but holder 1 is the one hidden, so with no picture yet the album
        // picture becomes the first picture. Holder 4 stays visible because slot 4 is still empty.
        pickFromAlbum(edit, R.id.image4);
        waitFor(() -> edit.findViewById(R.id.image_holder1).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.image_holder4).getVisibility());
        // The camera picture stays in the tapped slot 3, whose holder hides. The server later
        // stores it at index 2, which is the slot number minus one.
        takePhoto(edit, R.id.image3);
        waitFor(() -> edit.findViewById(R.id.image_holder3).getVisibility() == View.GONE);

        type(edit, R.id.item_name, "Bike");
        // "Short" is still rejected as a description, so this save must bring the description
        // error back.
        type(edit, R.id.item_description, "Short");
        edit.findViewById(R.id.save_item_button).performClick();
        waitFor(() -> text(R.string.item_add_desc_error).equals(error(edit, R.id.item_description)));
        type(edit, R.id.item_description, "A red bike with three gears");
        edit.findViewById(R.id.save_item_button).performClick();
        // A save that passes every check returns to MainActivity.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The new item's id is stored as selectedItemId, and every stored field key ends in "_"
        // plus that id.
        int id = prefs().getInt("selectedItemId", 0);
        assertEquals("Bike", prefs().getString("itemName_" + id, ""));
        assertEquals("A red bike with three gears", prefs().getString("itemDescription_" + id, ""));
        assertEquals("10", prefs().getString("itemLowPrice_" + id, ""));
        assertEquals("100", prefs().getString("itemHighPrice_" + id, ""));
        JSONArray pictures = serverPictures(id);
        // Only two pictures exist, at indices 0 and 2, so the empty second slot leaves a gap in
        // the indices.
        assertEquals(2, pictures.length());
        assertEquals(0, pictures.getJSONObject(0).getInt("index"));
        assertEquals(2, pictures.getJSONObject(1).getInt("index"));
    }

    /**
     * Covers editing an existing item: its fields are prefilled, a picture is made the main one,
     * and another picture is deleted.
     */
    @Test
    public void editItemSetsMainPictureAndDeletesOne() throws Exception {
        signIn("gus@example.com", "Gus");
        // The item is created with three pictures. The description "A Drill in good shape" checked
        // below comes from that same creation.
        int id = createItem("gus@example.com", "Drill", "20", "150", 3);
        ActivityController<MainActivity> main = openItems("gus@example.com");
        ListView list = list(main.get(), 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ActivityController<ItemActivity> item = launch(nextStarted());
        item.get().findViewById(R.id.edit_item_button).performClick();
        Intent editIntent = nextStarted();
        // The edit button opens the same editor as adding does, but with new_item false, so the
        // form is filled from the stored item.
        assertEquals(false, editIntent.getBooleanExtra("new_item", true));
        EditItemActivity edit = open(editIntent);
        assertEquals("Drill", ((EditText) edit.findViewById(R.id.item_name)).getText().toString());
        assertEquals("A Drill in good shape", ((EditText) edit.findViewById(R.id.item_description)).getText().toString());
        assertEquals("$20-150", ((TextView) edit.findViewById(R.id.price_range_value)).getText().toString());

        // The server's order is read before any change, so that entry 0 is the main picture and
        // entry 2 is the picture in slot 3.
        JSONArray before = serverPictures(id);
        String mainId = "" + before.getJSONObject(0).getInt("imageId");
        JSONObject third = before.getJSONObject(2);
        // Slot tags hold the image ids once the pictures have loaded, so the click waits until
        // slot 3 has its tag.
        waitFor(() -> edit.findViewById(R.id.image3).getTag() != null);
        edit.findViewById(R.id.image3).performClick();
        // For a slot that already holds a picture, dialog choice 0 makes it the main picture. The
        // two slots swap tags: the third picture's id moves to slot 1 and the old main id moves to
        // slot 3.
        chooseFromDialog(0);
        waitFor(() -> ("" + third.getInt("imageId")).equals(edit.findViewById(R.id.image1).getTag()));
        assertEquals(mainId, edit.findViewById(R.id.image3).getTag());
        // The locally stored url for index 0 must now be the third picture's url.
        assertEquals(third.getString("url"), prefs().getString("itemImage_" + id + "_0", ""));
        JSONArray after = serverPictures(id);
        // Only the two swapped pictures are checked: the third is now at index 0 and the old main
        // is at index 2. Any other entry is left unchecked.
        for (int i = 0; i < after.length(); i++) {
            JSONObject picture = after.getJSONObject(i);
            if (picture.getInt("imageId") == third.getInt("imageId")) {
                assertEquals(0, picture.getInt("index"));
            } else if (("" + picture.getInt("imageId")).equals(mainId)) {
                assertEquals(2, picture.getInt("index"));
            }
        }

        // The middle picture deleted leaves slots 0 and 2, which the item view shows both of.
        edit.findViewById(R.id.image2).performClick();
        // Dialog choice 2 deletes the picture, after a confirmation.
        chooseFromDialog(2);
        confirm();
        // The emptied slot shows its holder again, and its stored url for index 1 reads as empty.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.image_holder2).getVisibility());
        assertEquals("", prefs().getString("itemImage_" + id + "_1", ""));
        // The server keeps two of the three pictures.
        waitFor(() -> serverPictures(id).length() == 2);
        // Pausing and resuming the item view makes it load again, so its gallery and dot row both
        // shrink to two.
        item.pause().resume();
        ExtendedGallery gallery = (ExtendedGallery) item.get().findViewById(R.id.item_image_gallery);
        LinearLayout dots = (LinearLayout) item.get().findViewById(R.id.image_count);
        waitFor(() -> gallery.getAdapter().getCount() == 2 && dots.getChildCount() == 2);
    }

    /**
     * Covers the list rows (name, price text and picture), opening an item from its row, and the
     * swap button.
     */
    @Test
    public void itemsListShowsPricesOpensAndSwaps() throws Exception {
        signIn("hal@example.com", "Hal");
        int lamp = createItem("hal@example.com", "Lamp", "10", "100", 1);
        int sofa = createItem("hal@example.com", "Sofa", "500", "2000", 1);
        ActivityController<MainActivity> main = openItems("hal@example.com");
        ListView list = list(main.get(), 2);
        // A list with rows shows the items_exist text, not the empty text.
        assertEquals(text(R.string.items_exist),
                ((TextView) main.get().findViewById(R.id.item_info_text)).getText().toString());
        // Rows are built with no view to reuse. Each is a separate view whose buttons still act
        // when clicked.
        View lampRow = list.getAdapter().getView(0, null, list);
        View sofaRow = list.getAdapter().getView(1, null, list);
        assertEquals("Lamp", ((TextView) lampRow.findViewById(R.id.item_name)).getText().toString());
        assertEquals("$10-100", ((TextView) lampRow.findViewById(R.id.item_price)).getText().toString());
        // A high price of 2000 is shown as "1000+", while a high price of 100 is shown as it is.
        assertEquals("$500-1000+", ((TextView) sofaRow.findViewById(R.id.item_price)).getText().toString());
        assertNotNull(((ImageView) lampRow.findViewById(R.id.item_image)).getDrawable());

        // A row click stores that row's item as selectedItemId before ItemActivity starts.
        list.performItemClick(sofaRow, 1, 0);
        assertEquals(ItemActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(sofa, prefs().getInt("selectedItemId", 0));

        // The swap button also stores its row's item, replacing the earlier selection, and returns
        // to MainActivity.
        lampRow.findViewById(R.id.item_swap).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(lamp, prefs().getInt("selectedItemId", 0));
    }

    /**
     * Covers an editor for a new item that opens while the server is down.
     */
    @Test
    public void addItemWithoutServerSaysSoAndCloses() throws Exception {
        ActivityController<MainActivity> main = openItems("lea@example.com");
        // The empty list and the finished loads come first, so the server stops only after the
        // section's own requests are done.
        list(main.get(), 0);
        waitForLoads();
        SwappyServer.stop();
        main.get().findViewById(R.id.button_right_menu).performClick();
        EditItemActivity edit = open(nextStarted());
        // Once the error alert is confirmed, the editor finishes instead of staying on an unusable
        // form.
        assertAlert(text(R.string.error_server));
        confirm();
        assertTrue(edit.isFinishing());
    }

    /**
     * Covers the text shown when the account has no items.
     */
    @Test
    public void emptyItemsListSaysSo() throws Exception {
        ActivityController<MainActivity> main = openItems("ian@example.com");
        // The adapter reaching 0 rows comes before the info text is set, so the text is waited for
        // separately.
        list(main.get(), 0);
        TextView info = (TextView) main.get().findViewById(R.id.item_info_text);
        waitFor(() -> text(R.string.items_empty).equals(info.getText().toString()));
    }

    /**
     * Covers ItemActivity: the picture gallery and dots, reloads after server-side picture
     * changes, and deleting the item.
     */
    @Test
    public void itemViewShowsPicturesAndDeletesTheItem() throws Exception {
        signIn("joy@example.com", "Joy");
        // Kite gets two pictures and Ball one. Kite is expected to be row 0 in the list.
        int kite = createItem("joy@example.com", "Kite", "10", "20", 2);
        createItem("joy@example.com", "Ball", "10", "20", 1);
        ActivityController<MainActivity> main = openItems("joy@example.com");
        ListView list = list(main.get(), 2);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ActivityController<ItemActivity> view = launch(nextStarted());
        ItemActivity item = view.get();
        assertEquals("Kite", ((TextView) item.findViewById(R.id.item_name)).getText().toString());
        assertEquals("A Kite in good shape", ((TextView) item.findViewById(R.id.item_description)).getText().toString());
        ExtendedGallery gallery = (ExtendedGallery) item.findViewById(R.id.item_image_gallery);
        LinearLayout dots = (LinearLayout) item.findViewById(R.id.image_count);
        waitFor(() -> gallery.getAdapter().getCount() == 2 && dots.getChildCount() == 2);
        waitForLoads();
        int blue = item.getResources().getColor(R.color.swappy_blue);
        // Selecting picture 1 colours dot 1 in swappy_blue, so the gallery selection and the dot
        // row stay in step.
        gallery.setSelection(1);
        waitFor(() -> ((TextView) dots.getChildAt(1)).getCurrentTextColor() == blue);

        // The first picture deleted on another device shows no more.
        call("deleteItemPic", Constant.KEY_ITEM_ID, "" + kite, Constant.KEY_IMAGE_ID,
                "" + serverPictures(kite).getJSONObject(0).getInt("imageId"));
        view.pause().resume();
        waitFor(() -> gallery.getAdapter().getCount() == 1 && dots.getChildCount() == 1);
        waitForLoads();
        // After the reload, the one picture left is the server's new entry 0.
        assertEquals(serverPictures(kite).getJSONObject(0).getString("url"), gallery.getAdapter().getItem(0));

        // A picture chosen while a load has counted two more but not shown them yet.
        for (int i = 1; i <= 2; i++) {
            // The pictures go up at indices 2 and 3, behind the remaining picture.
            call("uploadItemPic", Constant.KEY_ITEM_ID, "" + kite, Constant.KEY_IMAGE_INDEX_ID, "" + (i + 1),
                    Constant.KEY_ITEM_IMAGE, Base64.getEncoder().encodeToString(picture(0x55 * i)));
        }
        view.pause().resume();
        // Polls working() every 20 ms until it reports false, so the reload has finished before
        // the selection is raised by hand.
        while (working()) {
            Thread.sleep(20);
        }
        // The selection listener is called directly, with a null view and position 0. This is a
        // selection arriving after the load but before the new pictures are shown.
        gallery.getOnItemSelectedListener().onItemSelected(gallery, null, 0, 0);
        waitFor(() -> gallery.getAdapter().getCount() == 3 && dots.getChildCount() == 3);
        waitForLoads();

        // Deleting asks for confirmation, then shows a toast and closes the item view.
        item.findViewById(R.id.delete_item_button).performClick();
        confirm();
        waitFor(() -> "Your item is deleted.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(item.isFinishing());
        // Resuming MainActivity reloads the list, which now holds only Ball.
        main.pause().resume();
        list(main.get(), 1);
    }
}
