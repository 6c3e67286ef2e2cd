/*
 * Parses PDDL domains and problems and checks printing, grounding, execution and evaluation. The
 * first test loads the farm files from the classpath and checks that printed domains parse again.
 * It then grounds the actions and steps a state from start to goal. The second test builds an
 * inline domain with quantifiers, derived predicates, an object fluent and a preference. The third
 * checks literal equality by value, and the last two expect parse errors.
 */
package com.dalvelor.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvelor.planner.pddl.Domain;
import com.dalvelor.planner.pddl.Problem;
import com.dalvelor.planner.pddl.actions.ActionInstance;
import com.dalvelor.planner.pddl.actions.ActionInstances;
import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.effects.ForallEffect;
import com.dalvelor.planner.pddl.effects.IEffect;
import com.dalvelor.planner.pddl.effects.PredicateEffect;
import com.dalvelor.planner.pddl.goals.IGoalDesc;
import com.dalvelor.planner.pddl.goals.gd.ExistsGoalDesc;
import com.dalvelor.planner.pddl.goals.gd.ForallGoalDesc;
import com.dalvelor.planner.pddl.parser.ANTLRDomainBuilder;
import com.dalvelor.planner.pddl.parser.ANTLRProblemBuilder;
import com.dalvelor.planner.pddl.parser.exception.InvalidPDDLElementException;
import com.dalvelor.planner.pddl.parser.exception.PDDLSyntaxException;

import com.dalvelor.planner.pddl.literals.functions.FunctionDef;
import com.dalvelor.planner.pddl.literals.functions.FunctionInstance;
import com.dalvelor.planner.pddl.literals.functions.FunctionLiteral;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.literals.functions.ObjectFunctionInstance;
import com.dalvelor.planner.pddl.literals.functions.ObjectFunctionLiteral;
import com.dalvelor.planner.pddl.literals.predicates.PredicateInstance;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.types.PDDLType;
import com.dalvelor.planner.pddl.variables.AgentDef;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PddlTest {

    static String read(String name) throws Exception {
        // Reads the named file from the classpath under /planner/ and decodes it as UTF-8.
        return new String(PddlTest.class.getResourceAsStream("/planner/" + name).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void domainAndProblemParsePrintAndGround() throws Exception {
        Domain domain = new ANTLRDomainBuilder(read("farm-domain.pddl")).buildDomain();
        Problem problem = new ANTLRProblemBuilder(domain, read("farm-problem.pddl")).buildProblem();
        String printed = domain.toString();
        assertTrue(printed, printed.contains("(:types"));
        assertTrue(printed, printed.contains("box - container"));
        assertTrue(printed, printed.contains("market - container"));
        assertTrue(printed, printed.contains("(box-of ?n - npc) - box"));
        assertTrue(printed, printed.contains("(:action sell-corn"));
        // The no-op that heads the grounded list is not part of the printed domain.
        assertFalse(printed, printed.contains("no-op"));
        assertTrue(problem.toString(), problem.toString().contains("(has-corn box1)"));
        // The printed domain parses again.
        assertEquals(3, new ANTLRDomainBuilder(printed).buildDomain().getActionDefs().size());
        // So does the game's, nested object fluents included.
        String game = new ANTLRDomainBuilder(Files.readString(Path.of("src/main/assets/domain.pddl"))).buildDomain().toString();
        // Printing, parsing and printing again must give identical text, so a printed domain is a
        // fixed point.
        assertEquals(game, new ANTLRDomainBuilder(game).buildDomain().toString());

        ActionInstances actions = new ActionInstances(domain, problem, null);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < actions.size(); i++) {
            names.add(actions.get(i).toString());
        }
        // The no-op comes first and takes index 0, so the named indices below are positions in
        // this list.
        assertEquals(List.of("(no-op)", "(open-box john box1)", "(open-box john box2)", "(sell-corn john)"), names);

        ConsistentLiteralSet start = problem.getStartState();
        ActionInstance openOther = actions.get(2), open = actions.get(1), sell = actions.get(3);
        // Opening box2 and selling are refused at the start, while opening box1 is allowed.
        assertFalse(openOther.isExecutableIn(start));
        assertFalse(sell.isExecutableIn(start));
        assertTrue(open.isExecutableIn(start));
        ConsistentLiteralSet opened = open.performIn(start);
        // Selling becomes executable only once box1 has been opened.
        assertTrue(sell.isExecutableIn(opened));
        ConsistentLiteralSet sold = sell.performIn(opened);
        assertTrue(problem.getGoal(null).evaluate(sold));
        // The sale must leave john's money at 15 in the function literals.
        assertTrue(sold.toString(), sold.getFunctionLiterals().toString().contains("(= (money john) 15)"));
        // Once sold, the sale cannot run again from the resulting state.
        assertFalse(sell.isExecutableIn(sold));
    }

    @Test
    public void quantifiersDerivedPredicatesPreferencesAndBareProblemsWork() throws Exception {
        // The tidy precondition reaches the derived predicate full through the box-of object
        // fluent, and its effect is a forall whose body ignores the bound variable.
        Domain domain = new ANTLRDomainBuilder("(define (domain chores)"
                + " (:requirements :strips :typing :object-fluents :derived-predicates :constraints :preferences)"
                + " (:types npc box) (:predicates (has-corn ?b - box) (tidied) (full ?b - box))"
                + " (:functions (box-of ?n - npc) - box)"
                + " (:constraints (preference tidy (at end (tidied))))"
                + " (:derived (full ?b - box) (has-corn ?b))"
                + " (:action tidy :parameters (?n - npc) :precondition (full (box-of ?n))"
                + "  :effect (forall (?b - box) (tidied))))").buildDomain();
        Problem problem = new ANTLRProblemBuilder(domain, "(define (problem tidy) (:domain chores)"
                + " (:objects john - npc box1 box2 - box) (:init (has-corn box1) (= (box-of john) box1))"
                + " (:goal (and (exists (?b - box) (tidied)) (forall (?b - box) (tidied)))))").buildProblem();
        // Index 1 is tidy, because index 0 is the no-op.
        ActionInstance tidy = new ActionInstances(domain, problem, null).get(1);
        ConsistentLiteralSet start = problem.getStartState();
        // box-of john is box1, which has corn, so full(box1) is derived and the precondition
        // holds.
        assertTrue(tidy.isExecutableIn(start));
        ConsistentLiteralSet tidied = tidy.performIn(start);
        // Nothing is tidied at the start, so both quantified goals fail there and hold only after
        // tidy.
        assertFalse(problem.getGoal(null).evaluate(start));
        assertTrue(problem.getGoal(null).evaluate(tidied));

        // Quantifiers whose body needs no binding are expanded all the same.
        List<FormalArgument> anyBox = List.of(new FormalArgument("?b", domain.getTypeByName("box")));
        PredicateInstance tidiedNow = new PredicateInstance(domain.getPredicateByName("tidied"), List.of());
        // No outer variables are bound, so the binding map is empty.
        Map<FormalArgument, IObjectExpr> none = new HashMap<FormalArgument, IObjectExpr>();
        // A copy of start receives the effect: apply reads from start and writes into tidiedAll.
        ConsistentLiteralSet tidiedAll = new ConsistentLiteralSet(start);
        ((IEffect) new ForallEffect(anyBox, new PredicateEffect(tidiedNow, true)).instantiate(none, problem.getObjects()))
                .apply(start, tidiedAll);
        assertTrue(((IGoalDesc) new ExistsGoalDesc(anyBox, tidiedNow).instantiate(none, problem.getObjects())).evaluate(tidiedAll));
        assertTrue(((IGoalDesc) new ForallGoalDesc(anyBox, tidiedNow).instantiate(none, problem.getObjects())).evaluate(tidiedAll));

        PredicateInstance full = new PredicateInstance(domain.getPredicateByName("full"),
                List.of(problem.getObject("box2")), problem.getObjects());
        // box2 has no corn, so nothing derives full(box2) and evaluateOW gives 0.
        assertEquals(0, full.evaluateOW(start));

        // A problem without a metric, built directly, is copied and printed.
        assertNull(problem.getMetric(null));
        Problem bare = new Problem("bare", domain, problem.getObjectsByName(), start, problem.getGoalsWithADFs(),
                null, null, problem.getConstraintDefs(), problem.getPreferenceDefs());
        // Copies the bare problem and prints the copy, which must still show its goal.
        assertTrue(new Problem(bare).toString().contains("(:goal"));
        // An unlimited cache can take over from the full list.
        ActionInstances cached = new ActionInstances(domain, problem, null);
        // These settings are expected to send later lookups to the cache rather than to the full
        // list.
        cached.setActualMaxCacheSize(-1);
        cached.setActualThreshold(0);
        // The cached lookup must give the same tidy action as the full list.
        assertEquals(tidy.toString(), cached.get(1).toString());
        // Two AgentDefs with the same name differ when only one of them carries a type.
        assertFalse(new AgentDef("john", null, false, false).equals(new AgentDef("john", new PDDLType("npc"), false, false)));
    }

    @Test
    public void literalsWithEqualValuesAreEqual() {
        FunctionDef money = new FunctionDef("money", new ArrayList<FormalArgument>(), new PDDLType("number"));
        FunctionInstance instance = new FunctionInstance(money, new ArrayList<IObjectExpr>());
        // BigDecimal 5 and 5.0 differ in scale and are unequal under BigDecimal.equals, so these
        // literals must compare their values numerically.
        assertEquals(new FunctionLiteral(instance, new BigDecimal("5")), new FunctionLiteral(instance, new BigDecimal("5.0")));
        FunctionDef holds = new FunctionDef("holds", new ArrayList<FormalArgument>(), new PDDLType("item"));
        ObjectFunctionInstance held = new ObjectFunctionInstance(holds, new ArrayList<IObjectExpr>());
        // Two separately built objects with the same name must make equal object-fluent literals.
        assertEquals(new ObjectFunctionLiteral(held, new PDDLObject("tool1")), new ObjectFunctionLiteral(held, new PDDLObject("tool1")));
    }

    @Test(expected = PDDLSyntaxException.class)
    public void aSyntaxErrorIsReported() throws Exception {
        // The closing parentheses are missing, so the parser must report a syntax error.
        new ANTLRDomainBuilder("(define (domain broken) (:predicates (p ?x)").buildDomain();
    }

    @Test(expected = InvalidPDDLElementException.class)
    public void anUndeclaredTypeIsReported() throws Exception {
        // crate is never declared, because only box is listed under types.
        new ANTLRDomainBuilder("(define (domain typo) (:requirements :typing) (:types box)"
                + " (:predicates (held ?b - crate)))").buildDomain();
    }
}
