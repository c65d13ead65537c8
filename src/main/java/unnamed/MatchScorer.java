/*
 * Scores how closely a style rule's selector chain matches a widget and its ancestors, so that
 * rules can be ranked through KeyFunction.keyOf. Each part of the selector, starting with the
 * innermost, is matched against the next ancestor it fits. Weights go up with specificity, and a
 * rule that does not match scores 0.
 */
package unnamed;

final class MatchScorer implements KeyFunction {
    /**
     * Widget that triggered a selector comparison.
     */
    private final Component startNode;

    /**
     * Construct a scorer object.
     *
     * @param startNode widget that triggered a selector comparison
     */
    MatchScorer(Component startNode) {
        this.startNode = startNode;
    }

    @Override
    public final int keyOf(Object object) {
        MemberReference selector;
        Component candidate;
        int score;
        String[] classes;
        boolean matched;
        selector = ((PropertyNode) object).getOwner();
        candidate = startNode;
        score = 0;
        while (selector != null) {
            // The extra styles always come from startNode, whatever ancestor is being checked.
            classes = startNode.getExtraStyles();
            // After every check the candidate moves to its parent, so the next selector part
            // starts above the widget that matched.
            for (matched = false; (candidate != null) && (!matched); candidate = candidate.parent) {
                if ((selector.hasMemberName()) &&
                    (candidate.getName() != null) &&
                    (candidate.getName().equals(selector.getMemberName())))
                {
                    // Weights rise in steps: 1 for type id, 100 for tag kind, 10,000 for style
                    // class, 1,000,000 for name, and 100,000,000 for each matching argument. For
                    // example, a name match on the widget plus a tag match on its grandparent
                    // scores 1,000,100.
                    score += 1000000;
                    matched = true;
                }
                if (!matched) {
                    if (selector.hasSuffix()) {
                        String[] classList;
                        String styleClass;
                        int i;
                        classList = candidate.getStyleClasses();
                        if (classList != null) {
                            for (i = (classList.length - 1); i >= 0; i--) {
                                if (((styleClass = classList[i]) != null) &&
                                    (styleClass.equals(selector.getSuffix())))
                                {
                                    score += 10000;
                                    matched = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (selector.hasClassName()) {
                    if ((!matched) &&
                        (candidate.getKind() >= 0) &&
                        (MarkupReader.tagNames[
                            candidate.getKind()]
                        .equals(selector.getClassName())))
                    {
                        score += 100;
                        matched = true;
                    }
                    if ((!matched) &&
                        (candidate.getTypeId() >= 0) &&
                        (MarkupReader.tagNames[
                            candidate.getTypeId()]
                        .equals(selector.getClassName()))) {
                        score++;
                        matched = true;
                    }
                }
                // While the score is still 0 the innermost part must match the first widget it
                // checks, which is startNode; outer parts may skip ancestors.
                if (!matched && score == 0)
                    return 0;
                // Every pair of a selector argument and an extra style that are equal adds the
                // bonus and counts as a match at this step.
                if ((selector.hasArguments()) && (classes != null)) {
                    for (int i = classes.length - 1; i >= 0; i--) {
                        for (int j = selector.getArguments().length - 1; j >= 0; j--) {
                            if (classes[i].equals(selector.getArguments()[j])) {
                                score += 100000000;
                                matched = true;
                            }
                        }
                    }
                }
            }
            selector = selector.parent;
            // A selector that still has parts left when no ancestors remain, or a part that found
            // no match, makes the whole score 0.
            if (((candidate == null) && (selector != null)) || (!matched))
                return 0;
        }
        return score;
    }
}
