/*
 * Edits the shared file selection held in TransferService.allSelected and keeps Constent's count
 * of it in step.
 */
package com.data.sharing.copymydata.util;

import android.net.Uri;
import android.provider.ContactsContract;

import com.data.sharing.copymydata.transfer.TransferService;

import java.util.Iterator;

public class Utils {

    // Removes the picked contacts from the selection
    public static void deselectAllContacts() {
        // Removing through the iterator lets entries drop during the walk without a
        // ConcurrentModificationException. A Uri counts as a contact when its authority equals the
        // contacts provider's.
        Iterator<Uri> iterator = TransferService.allSelected.iterator();
        while (iterator.hasNext()) {
            if (ContactsContract.AUTHORITY.equals(iterator.next().getAuthority())) {
                iterator.remove();
            }
        }
        // The count is taken after removal, so two files and three contacts leave 2.
        Constent.selecteditem = TransferService.allSelected.size();
    }
}
