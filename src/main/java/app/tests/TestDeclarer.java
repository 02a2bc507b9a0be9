package app.tests;

import com.altatix.testindexer.DeclaredTest;

import java.util.List;

/**
 * Recognizes test-declaration call expressions for one framework.
 */
public interface TestDeclarer {

  /**
   * @param callExpression a call node
   * @return whether this framework declares a test with it
   */
  boolean isDeclared(SyntaxNode callExpression);

  /**
   * The test's display name.
   *
   * @param callExpression a call this declarer declared
   * @param source host source
   * @return the representative name
   */
  String label(SyntaxNode callExpression, SourceText source);

  /**
   * The test's declaration.
   *
   * @param callExpression a call this declarer declared
   * @param source host source
   * @param owners enclosing suite names
   * @param index position of the call among its parent's children
   * @return the declared test
   */
  DeclaredTest declareTest(SyntaxNode callExpression,
                           SourceText source,
                           List<String> owners,
                           int index);
}
