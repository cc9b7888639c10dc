// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): text search. A file is a candidate when
// it holds every word of the text: in its comments for IN_COMMENTS, anywhere otherwise.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.Processor;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public final class PsiSearchHelper {
  /** More candidate files than this make a search too costly. */
  private static final int MAX_FEW_FILES = 100;

  private final PsiManager myPsiManager;

  private PsiSearchHelper(Project project) {
    myPsiManager = PsiManager.getInstance(project);
  }

  public static PsiSearchHelper getInstance(Project project) {
    return new PsiSearchHelper(project);
  }

  public SearchCostResult isCheapEnoughToSearch(String text, GlobalSearchScope scope, PsiFile fileToIgnoreOccurrencesIn) {
    int[] count = {0};
    processCandidateFilesForText(scope, UsageSearchContext.ANY, true, text, file -> {
      if (fileToIgnoreOccurrencesIn == null || !file.equals(fileToIgnoreOccurrencesIn.getVirtualFile())) {
        count[0]++;
      }
      return true;
    });
    return count[0] == 0 ? SearchCostResult.ZERO_OCCURRENCES
           : count[0] <= MAX_FEW_FILES ? SearchCostResult.FEW_OCCURRENCES : SearchCostResult.TOO_MANY_OCCURRENCES;
  }

  public boolean processCandidateFilesForText(GlobalSearchScope scope, short searchContext, boolean caseSensitively,
                                              String text, Processor<? super VirtualFile> processor) {
    List<String> words = StringUtil.getWordsIn(caseSensitively ? text : text.toLowerCase(Locale.ROOT));
    // Walks the folder and reads every file in the scope on each call, where the IDE looks the
    // words up in its word index and does not read files to find candidates.
    for (VirtualFile file : scope.getFiles()) {
      PsiFile psiFile = myPsiManager.findFile(file);
      String searched = searchContext == UsageSearchContext.IN_COMMENTS ? comments(psiFile) : psiFile.getText();
      if (!caseSensitively) {
        searched = searched.toLowerCase(Locale.ROOT);
      }
      if (new HashSet<>(StringUtil.getWordsIn(searched)).containsAll(words) && !processor.process(file)) {
        return false;
      }
    }
    return true;
  }

  private static String comments(PsiElement element) {
    StringBuilder text = new StringBuilder();
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      text.append(child instanceof PsiComment ? child.getText() + "\n" : comments(child));
    }
    return text.toString();
  }

  public enum SearchCostResult {
    ZERO_OCCURRENCES, FEW_OCCURRENCES, TOO_MANY_OCCURRENCES
  }
}
