package com.qualador.eminence.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualador.eminence.skill.SkillTree.Unlockable;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** The unlock rules on a tree laid out by TreeTemplate, one case for each outcome it can return. */
class SkillTreeTest {
    private final SkillTree tree = TreeTemplate.build("t", "a1", "a2", "a3", "a4", "sig", "t_key_a", "t_key_b", "t_key_sig");

    @Test
    void checkReturnsEachOutcome() {
        assertEquals(Unlockable.UNKNOWN, tree.check("t_nope", Set.of(), 99, 99, true));
        assertEquals(Unlockable.OWNED, tree.check("t_a_edge", Set.of("t_a_edge"), 1, 0, false));
        assertEquals(Unlockable.OK, tree.check("t_a_edge", Set.of(), 1, 1, false));
        assertEquals(Unlockable.POINTS, tree.check("t_a_edge", Set.of(), 1, 0, false));
        assertEquals(Unlockable.LEVEL, tree.check("t_a_reach", Set.of("t_a_edge"), 4, 9, false));
        assertEquals(Unlockable.PARENT, tree.check("t_a_reach", Set.of(), 5, 9, false));
        // Either parent opens the signature line, and the two picks of wing A exclude each other.
        assertEquals(Unlockable.OK, tree.check("t_s_power", Set.of("t_key_b"), 40, 5, false));
        assertEquals(Unlockable.EXCLUSIVE, tree.check("t_a_count", Set.of("t_a_move", "t_a_power"), 24, 9, false));
    }
}
