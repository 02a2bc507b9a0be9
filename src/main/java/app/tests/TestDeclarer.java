package app.tests;

import com.altatix.testindexer.DeclaredTest;

import java.util.List;

/**
 * Recognizes test-declaration call expressions for one framework.
 */
public interface TestDeclarer {

  /**
   * @param node a node of the parsed tree
   * @return whether this framework declares a test with it
   */
  boolean isDeclared(SyntaxNode node);

  /**
   * The test's display name.
   *
   * @param node a node of the parsed tree
   * @param source host source
   * @return the representative name
   */
  String label(SyntaxNode node, SourceText source);

  /**
   * The test's declaration.
   *
   * @param node a node of the parsed tree
   * @param source host source
   * @param owners enclosing suite names
   * @param index position of the node among its parent's children
   * @return the declared test
   */
  DeclaredTest declareTest(SyntaxNode node,
                           SourceText source,
                           List<String> owners,
                           int index);
}
