/*
 * An empty marker event: its type alone carries the message.
 */
package com.data.sharing.copymydata.ui.model;

public class Refresh_History_event {
}
