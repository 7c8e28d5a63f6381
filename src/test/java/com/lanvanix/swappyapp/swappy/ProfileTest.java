/*
 * Drives the profile screen and the profile editor through the running app, seeding pictures with
 * direct server calls and then checking both the screens and what the server holds afterwards.
 * Each test signs a user in, uploads pictures itself, then opens Profile from the left menu. Edits
 * made in EditProfileActivity reach the server, and the tests pause and resume the main screen to
 * make it show them. Each editor slot gets a tag once its picture has loaded, and the tests wait
 * for that tag before clicking the slot.
 */
package com.lanvanix.swappyapp.swappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvanix.swappyapp.swappy.utility.Constant;
import com.lanvanix.swappyapp.swappy.utility.ExtendedGallery;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Base64;

public class ProfileTest extends AppTest {

    /**
     * Stores a picture for the user at the given slot through a server call rather than the app.
     * Adding the index to the base value passes a different value to picture for each slot, so
     * slots 0, 1 and 2 get different data.
     */
    private static void uploadProfilePicture(String user, int index) throws Exception {
        call("uploadProfilePic", Constant.KEY_FACEBOOK_ID, user, Constant.KEY_IMAGE_INDEX_ID, "" + index,
                Constant.KEY_USER_IMAGE, Base64.getEncoder().encodeToString(picture(0x446688 + index)));
    }

    /**
     * Reads the user's pictures as the server now holds them. Tests poll this to learn when an
     * edit made in the app has reached the server.
     */
    private static JSONArray serverPictures(String user) throws Exception {
        return call("getProfilePic", Constant.KEY_FACEBOOK_ID, user).getJSONArray("images");
    }

    /** Signs in, starts the app and chooses Profile in the left menu. */
    private static ActivityController<MainActivity> openProfile(String email, String name) throws Exception {
        signIn(email, name);
        ActivityController<MainActivity> main = startMain();
        waitForLoads();
        main.get().findViewById(R.id.button_menu).performClick();
        main.get().findViewById(R.id.profile).performClick();
        // Runs pending main-thread work so the screen chosen in the menu is in place before the
        // caller looks up its views.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void profileShowsNameAndPictures() throws Exception {
        signIn("kay@example.com", "Kay");
        for (int i = 0; i < 3; i++) {
            uploadProfilePicture("kay@example.com", i);
        }
        ActivityController<MainActivity> main = openProfile("kay@example.com", "Kay");
        assertEquals("Kay", ((TextView) main.get().findViewById(R.id.profile_name)).getText().toString());
        ExtendedGallery gallery = (ExtendedGallery) main.get().findViewById(R.id.imageExtendedGallery);
        LinearLayout dots = (LinearLayout) main.get().findViewById(R.id.image_count);
        // Both the gallery and the row of dots under it must reach three, one per uploaded
        // picture, before the selection check can mean anything.
        waitFor(() -> gallery.getAdapter().getCount() == 3 && dots.getChildCount() == 3);
        waitForLoads();
        int blue = main.get().getResources().getColor(R.color.swappy_blue);
        gallery.setSelection(1);
        // Selecting gallery position 1 must recolour the second dot to swappy_blue, so the dot
        // colour marks the current picture.
        waitFor(() -> ((TextView) dots.getChildAt(1)).getCurrentTextColor() == blue);
        JSONArray pictures = serverPictures("kay@example.com");
        // The app keeps each picture's URL in preferences under profileImage_ plus its position,
        // in the same order as the server's list.
        assertEquals(pictures.getJSONObject(0).getString("url"), prefs().getString("profileImage_0", ""));
        assertEquals(pictures.getJSONObject(1).getString("url"), prefs().getString("profileImage_1", ""));

        // The middle picture deleted in the editor leaves slots 0 and 2, which both show.
        main.get().findViewById(R.id.button_right_menu).performClick();
        // The right-hand button asks for the editor, and the test opens it from the intent the
        // main screen started.
        EditProfileActivity edit = open(nextStarted());
        // Clicking a slot before its tag is set is the case the offline test covers, so this test
        // waits for the tag first.
        waitFor(() -> edit.findViewById(R.id.image2).getTag() != null);
        edit.findViewById(R.id.image2).performClick();
        // Option 2 of the picture dialog deletes the picture, and confirm answers the question
        // that follows.
        chooseFromDialog(2);
        confirm();
        waitFor(() -> serverPictures("kay@example.com").length() == 2);
        // After a pause and resume the gallery must drop to two pictures, the ones in slots 0 and
        // 2.
        main.pause().resume();
        waitFor(() -> gallery.getAdapter().getCount() == 2 && dots.getChildCount() == 2);

        // The main picture deleted on another device shows no more.
        waitForLoads();
        // Deleting straight on the server, using the imageId of the first listed picture, acts as
        // a change made on another device.
        call("deleteProfilePic", Constant.KEY_FACEBOOK_ID, "kay@example.com", Constant.KEY_IMAGE_ID,
                "" + serverPictures("kay@example.com").getJSONObject(0).getInt("imageId"));
        main.pause().resume();
        waitFor(() -> gallery.getAdapter().getCount() == 1 && dots.getChildCount() == 1);
        waitForLoads();
        // The one picture left on the server must be the URL the gallery shows at position 0.
        assertEquals(serverPictures("kay@example.com").getJSONObject(0).getString("url"),
                gallery.getAdapter().getItem(0));
    }

    @Test
    public void editorOpenedOfflineLoadsAPictureBeforeDeletingIt() throws Exception {
        signIn("max@example.com", "Max");
        uploadProfilePicture("max@example.com", 0);
        uploadProfilePicture("max@example.com", 1);
        ActivityController<MainActivity> main = openProfile("max@example.com", "Max");
        waitFor(() -> ((LinearLayout) main.get().findViewById(R.id.image_count)).getChildCount() == 2);
        waitForLoads();
        main.get().findViewById(R.id.button_right_menu).performClick();
        Intent editor = nextStarted();
        // Going offline after the intent is taken but before the editor opens makes the editor
        // start without a connection, which shows the no-internet alert.
        online(false);
        EditProfileActivity edit = open(editor);
        assertAlert(text(R.string.alert_no_internet));
        confirm();
        online(true);
        // image2 is clicked before its picture has loaded, and the delete fails with the generic
        // error alert.
        edit.findViewById(R.id.image2).performClick();
        chooseFromDialog(2);
        confirm();
        assertAlert(text(R.string.error_random));
        confirm();
        // Once back online the slot loads and gets its tag. The same delete then goes through and
        // leaves one picture on the server.
        waitFor(() -> edit.findViewById(R.id.image2).getTag() != null);
        edit.findViewById(R.id.image2).performClick();
        chooseFromDialog(2);
        confirm();
        waitFor(() -> serverPictures("max@example.com").length() == 1);
    }

    @Test
    public void editProfilePicturesUploadSetMainAndDelete() throws Exception {
        signIn("lou@example.com", "Lou");
        uploadProfilePicture("lou@example.com", 0);
        ActivityController<MainActivity> main = openProfile("lou@example.com", "Lou");
        main.get().findViewById(R.id.button_right_menu).performClick();
        EditProfileActivity edit = open(nextStarted());
        // With a single picture the main slot is filled. The assertions require holder1 to be
        // hidden and holder2 to be shown.
        waitFor(() -> edit.findViewById(R.id.image1).getTag() != null);
        assertEquals(View.GONE, edit.findViewById(R.id.image_holder1).getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.image_holder2).getVisibility());

        // A picture added from the album into the second slot is uploaded at once, so the server
        // count is already two when the tag appears.
        pickFromAlbum(edit, R.id.image2);
        waitFor(() -> edit.findViewById(R.id.image2).getTag() != null);
        assertNotNull(((ImageView) edit.findViewById(R.id.image2)).getDrawable());
        assertEquals(2, serverPictures("lou@example.com").length());

        // A slot's tag holds its picture's server imageId as text, and the loop below uses it to
        // tie slots to server records.
        String formerMain = (String) edit.findViewById(R.id.image1).getTag();
        String chosen = (String) edit.findViewById(R.id.image2).getTag();
        edit.findViewById(R.id.image2).performClick();
        // Option 0 makes the clicked picture the main one. The two slots' tags must then swap
        // places.
        chooseFromDialog(0);
        waitFor(() -> chosen.equals(edit.findViewById(R.id.image1).getTag())
                && formerMain.equals(edit.findViewById(R.id.image2).getTag()));
        JSONArray pictures = serverPictures("lou@example.com");
        // After the swap the server's index must read 0 for the chosen imageId and 1 for the
        // former main picture.
        for (int i = 0; i < pictures.length(); i++) {
            assertEquals(("" + pictures.getJSONObject(i).getInt("imageId")).equals(chosen) ? 0 : 1,
                    pictures.getJSONObject(i).getInt("index"));
        }

        edit.findViewById(R.id.image2).performClick();
        chooseFromDialog(2);
        confirm();
        // The second holder stays visible right after the delete is confirmed, before the server
        // count has dropped.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.image_holder2).getVisibility());
        waitFor(() -> serverPictures("lou@example.com").length() == 1);

        main.pause().resume();
        // Back on the main screen, both the profile image and the background must get a drawable
        // from the remaining picture.
        waitFor(() -> ((ImageView) main.get().findViewById(R.id.profile_image)).getDrawable() != null
                && ((ImageView) main.get().findViewById(R.id.profile_background)).getDrawable() != null);
    }
}
