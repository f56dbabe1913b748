/*
 * An empty marker event: its type alone carries the message.
 */
package com.data.sharing.copymydata.ui.model;

public class start_send_event {
}
