/*
 * A screen with no behavior of its own beyond what BaseActivity supplies.
 */
package com.evletix.chat.activity;

public class CreateGroupActivity extends BaseActivity {
}
