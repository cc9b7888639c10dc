// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): a notification. Posting one records it
// with its group, title, content and actions; the recorded ones are what the IDE would show.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Notification {
  private static final List<Notification> ourPosted = new CopyOnWriteArrayList<>();

  private final String myGroupId;
  private final String myTitle;
  private final String myContent;
  private final List<AnAction> myActions = new ArrayList<>();
  private boolean mySuggestionType;

  public Notification(String groupId, String title, String content, NotificationType type) {
    myGroupId = groupId;
    myTitle = title;
    myContent = content;
  }

  public Notification addAction(AnAction action) {
    myActions.add(action);
    return this;
  }

  public Notification setSuggestionType(boolean suggestionType) {
    mySuggestionType = suggestionType;
    return this;
  }

  public void notify(Project project) {
    ourPosted.add(this);
  }

  public static List<Notification> getPosted() {
    return ourPosted;
  }

  public String getGroupId() {
    return myGroupId;
  }

  public String getTitle() {
    return myTitle;
  }

  public String getContent() {
    return myContent;
  }

  public List<AnAction> getActions() {
    return myActions;
  }

  public boolean isSuggestionType() {
    return mySuggestionType;
  }
}
