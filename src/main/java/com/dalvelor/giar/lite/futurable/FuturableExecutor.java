/*
 * Connects a PDDL planner to an NPC that runs in Unity. Each planned action is turned into a short
 * Unity command and sent with UnityPlayer.UnitySendMessage, and the call then blocks on the NPC's
 * percept queue until a JSON percept arrives. Each percept becomes predicate and function
 * literals, which are buffered in additionalObservations. execute passes these back to the planner
 * together with a made-money=false literal, while processInitialPercept writes them straight into
 * the planner's world state. Two search actions start a search mode in which the executor picks
 * the moves itself, going between farm points of interest or opening a closed box, until the
 * target is seen or a hunger, tiredness or time limit is passed. setPlanner must run before any
 * percept is handled, because every belief update reads the planner's current world state.
 */
package com.dalvelor.giar.lite.futurable;

import android.util.Log;

import com.dalvelor.planner.IPlanner;
import com.dalvelor.planner.executor.DummyExecutor;
import com.dalvelor.planner.executor.IExecutor;
import com.dalvelor.planner.mcp.MCP;
import com.dalvelor.planner.pddl.Domain;
import com.dalvelor.planner.pddl.Problem;
import com.dalvelor.planner.pddl.literals.Literal;
import com.dalvelor.planner.pddl.literals.functions.FunctionDef;
import com.dalvelor.planner.pddl.literals.functions.FunctionInstance;
import com.dalvelor.planner.pddl.literals.functions.FunctionLiteral;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.literals.functions.ObjectFunctionInstance;
import com.dalvelor.planner.pddl.literals.functions.ObjectFunctionLiteral;
import com.dalvelor.planner.pddl.literals.predicates.PredicateDef;
import com.dalvelor.planner.pddl.literals.predicates.PredicateInstance;
import com.dalvelor.planner.pddl.literals.predicates.PredicateLiteral;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.unity3d.player.UnityPlayer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Executor bound to one NPC id. Its two percept-reading entry points, execute and
 * processInitialPercept, are synchronized, so on one instance they never interleave.
 */
public class FuturableExecutor extends DummyExecutor implements IExecutor {
	/**
	 * Shared parser for all percept handling. The nested "self", "vp" and "hp" fields arrive as
	 * strings and are parsed a second time with it.
	 */
	private final JSONParser parser = new JSONParser();
	/**
	 * MAX_PERCEPTION_DISTANCE is applied to x and z separately, giving a square of half-width 7.5
	 * around the NPC. The SEARCH_MAX values end a search once tired, hunger or game time is
	 * strictly greater than them.
	 */
	private static final double MAX_PERCEPTION_DISTANCE = 7.5,
			SEARCH_MAX_HUNGER = 80.0, SEARCH_MAX_TIRED = 80.0, SEARCH_MAX_GAMETIME = 1320.0;
	/**
	 * Last value read from a percept's "gametime" field. When a percept leaves that field out or
	 * empty, the search time limit is checked against this earlier value.
	 */
	private int currentGametime = 0;
	/**
	 * Empty argument list shared by the zero-arity instances built here, such as made-money, actor
	 * and current-time.
	 */
	private static final ArrayList<IObjectExpr> NO_ARGS = new ArrayList<IObjectExpr>();
	private Domain domain = null;
	private Problem problem = null;
	private MCP planner;
	/**
	 * Text after the first colon of the last executed action, returned as the execution history.
	 */
	private String planOut = "";
	private final String npcID;
	/**
	 * Raw JSON percepts for this NPC, looked up in MainActivity's map by the lower-cased id.
	 * take() blocks, so each command sent waits for exactly one percept.
	 */
	private final ArrayBlockingQueue<String> perceptQueue;
	/**
	 * Literals built from percepts. execute moves them into the planner's observation list and
	 * processInitialPercept into the world state, and both clear the buffer afterwards. A
	 * copy-on-write list iterates over a snapshot, so a change during a loop does not throw.
	 */
	private final List<Literal> additionalObservations = new CopyOnWriteArrayList<Literal>();
	/**
	 * True while the executor, not the planner, chooses actions. Only the two search actions in
	 * postProcess set it, and percept handling clears it.
	 */
	private boolean searchMode = false;
	private String searchTargetType = "";
	/**
	 * Unity name of the searched box or tool, compared case-insensitively with perceived object
	 * names.
	 */
	private String searchTargetName = "";
	/**
	 * current_POI_idx indexes MainActivity.FARM_POIS for the next search move. currentSearchState
	 * counts tool-search evidence within one percept. It is 0 at the start, 1 once the NPC's own
	 * hands are seen empty, and 4 or more once a closed, unheld, unused box has been seen, which
	 * makes the next search action open that box.
	 */
	private int current_POI_idx = 0, currentSearchState = 0;
	/**
	 * Unity name of the closed box the tool search opens next. Cleared after every search action.
	 */
	private String closedBoxToOpen = "";
	/**
	 * Every problem object typed box or tool, filled once at construction. Used to decide which
	 * objects the NPC should currently be able to see.
	 */
	private final HashSet<PDDLObject> boxesAndTools = new HashSet<PDDLObject>();
	/**
	 * Boxes and tools believed to be within range for the current percept. Each one seen is
	 * removed from it, and those left over are reported with unknown coordinates.
	 */
	private final HashSet<PDDLObject> expectedBoxesAndTools = new HashSet<PDDLObject>();
	// performance-variables:
	private PredicateDef predDefMadeMoney;
	private PredicateInstance predInstMadeMoney;
	/**
	 * Reported after every execute, so this executor never tells the planner that made-money
	 * holds.
	 */
	private PredicateLiteral predLitMadeMoneyFalse, negatedGoal;
	/**
	 * Domain symbols looked up once in the constructor. The instance and literal fields below are
	 * scratch values, rebuilt for every observation, and only the literal objects handed to
	 * additionalObservations matter after a call.
	 */
	private PredicateDef predDefHoldsSomething, predDefContainsSomething,
			predDefHeldBySomeone, predDefContainedBySomething, predDefIsUsed,
			predDefOpened, predDefKnowsCoordsOf;
	private FunctionDef funcDefCurrentTime, funcDefXCoordOf, funcDefZCoordOf,
			funcDefAmountOfCorn, funcDefMoney, funcDefHealth, funcDefIQ,
			funcDefSQ, funcDefUQ, funcDefHunger, funcDefStrength, funcDefTired,
			objFuncDefActor;
	private FunctionDef objFuncDefContains, objFuncDefLocationOf,
			objFuncDefHolds, objFuncDefBoxOf, objFuncDefToolOf;

	/**
	 * Subject and partner of the literal being built, for example a box and the item it contains,
	 * or an NPC and what it carries.
	 */
	private PDDLObject perceivedObject, relatedObject;

	/**
	 * Last position string split at commas as x,y,z. Index 0 is x and index 2 is z; the y part is
	 * never read.
	 */
	private String[] objectPosition;
	/**
	 * Open and empty flags of the last box percept.
	 */
	private boolean isOpen, isEmpty;

	private PredicateInstance predInstHoldsSomething, predInstContainsSomething, predInstHeldBySomeone,
			predInstContainedBySomething, predInstIsUsed, predInstOpened, predInstKnowsCoordsOf;
	private PredicateLiteral predLitHoldsSomething, predLitContainsSomething, predLitHeldBySomeone,
			predLitContainedBySomething, predLitIsUsed, predLitOpened, predLitKnowsCoordsOf;

	private FunctionInstance funcInstCurrentTime, funcInstXCoordOf, funcInstZCoordOf,
			funcInstAmountOfCorn, funcInstMoney, funcInstHealth, funcInstIQ,
			funcInstSQ, funcInstUQ, funcInstHunger, funcInstStrength, funcInstTired;
	private FunctionLiteral funcLitCurrentTime, funcLitXCoordOf, funcLitZCoordOf,
			funcLitAmountOfCorn, funcLitMoney, funcLitHealth, funcLitIQ,
			funcLitSQ, funcLitUQ, funcLitHunger, funcLitStrength, funcLitTired;

	/**
	 * Actor of the start state, used as the argument of box-of and tool-of.
	 */
	private PDDLObject pddlObjActor;
	private ObjectFunctionInstance objFuncInstActor;

	private ObjectFunctionInstance objFuncInstHolds,
	objFuncInstContains, objFuncInstLocationOf,
	objFuncInstBoxOf, objFuncInstToolOf;
	private ObjectFunctionLiteral objFuncLitHolds, objFuncLitContains,
	objFuncLitLocationOf;


	/**
	 * The actor's own box and tool as given in the start state.
	 */
	private PDDLObject pddlObjBoxOfActor, pddlObjToolOfActor;
	/**
	 * Those objects' names with the first letter upper-cased, used as Unity ids; for example
	 * "box1" becomes "Box1".
	 */
	private String unityIdOfBoxOfActor,	unityIdOfToolOfActor;

	/**
	 * Looks up the percept queue and all domain symbols, then resolves the actor, its box and its
	 * tool from the problem's start state. The start state must give the actor a box and a tool,
	 * since their names are read at once.
	 */
	public FuturableExecutor(String npcID, Domain dom, Problem prb) {
		this.npcID = npcID;
		domain = dom;
		problem = prb;

		// Keys are matched in lower case with Locale.US, so an id given as "Farmer" finds the
		// queue stored under "farmer".
		perceptQueue = MainActivity.NPC_PERCEPT_QUEUES.get(npcID.toLowerCase(Locale.US));

		predDefMadeMoney = domain.getPredicateByName("made-money");
		predInstMadeMoney = new PredicateInstance(predDefMadeMoney, NO_ARGS);
		predLitMadeMoneyFalse = new PredicateLiteral(predInstMadeMoney, false);
		negatedGoal = predLitMadeMoneyFalse; // Goal: to make money

		predDefHoldsSomething = domain.getPredicateByName("holds-something");
		predDefContainsSomething = domain
				.getPredicateByName("contains-something");
		predDefHeldBySomeone = domain.getPredicateByName("held-by-someone");
		predDefContainedBySomething = domain
				.getPredicateByName("contained-by-something");
		predDefIsUsed = domain.getPredicateByName("is-used");
		predDefOpened = domain.getPredicateByName("opened");
		predDefKnowsCoordsOf = domain.getPredicateByName("knows-coords-of");

		funcDefCurrentTime = domain.getFunctionByName("current-time");
		funcDefXCoordOf = domain.getFunctionByName("x-coord-of");
		funcDefZCoordOf = domain.getFunctionByName("z-coord-of");
		funcDefAmountOfCorn = domain.getFunctionByName("amount-of-corn");
		funcDefMoney = domain.getFunctionByName("money");
		funcDefHealth = domain.getFunctionByName("health");
		funcDefIQ = domain.getFunctionByName("iq");
		funcDefSQ = domain.getFunctionByName("sq");
		funcDefUQ = domain.getFunctionByName("uq");
		funcDefHunger = domain.getFunctionByName("hunger");
		funcDefStrength = domain.getFunctionByName("strength");
		funcDefTired = domain.getFunctionByName("tired");

		objFuncDefActor = domain.getFunctionByName("actor");
		objFuncInstActor = new ObjectFunctionInstance(objFuncDefActor, NO_ARGS);
		pddlObjActor = problem.getStartState().getObjectFunctionValue(
				objFuncInstActor);

		objFuncDefContains = domain.getFunctionByName("contains");
		objFuncDefLocationOf = domain.getFunctionByName("location-of");
		objFuncDefHolds = domain.getFunctionByName("holds");
		objFuncDefBoxOf = domain.getFunctionByName("box-of");
		// box-of takes the actor as its only argument, and its start-state value is the actor's
		// own box. tool-of below works the same way.
		objFuncInstBoxOf = new ObjectFunctionInstance(objFuncDefBoxOf, Arrays.asList(new IObjectExpr[] { pddlObjActor }));
		pddlObjBoxOfActor = problem.getStartState().getObjectFunctionValue(objFuncInstBoxOf);
		// The first character is upper-cased with Locale.US and the rest is kept unchanged; the
		// next line appends that rest.
		unityIdOfBoxOfActor = pddlObjBoxOfActor.getName().substring(0, 1).toUpperCase(Locale.US);
		unityIdOfBoxOfActor += pddlObjBoxOfActor.getName().substring(1);

		objFuncDefToolOf = domain.getFunctionByName("tool-of");
		objFuncInstToolOf = new ObjectFunctionInstance(objFuncDefToolOf, Arrays.asList(new IObjectExpr[] { pddlObjActor }));
		pddlObjToolOfActor = problem.getStartState().getObjectFunctionValue(objFuncInstToolOf);
		unityIdOfToolOfActor = pddlObjToolOfActor.getName().substring(0, 1).toUpperCase(Locale.US);
		unityIdOfToolOfActor += pddlObjToolOfActor.getName().substring(1);

		for (PDDLObject po : problem.getObjects()) {
			// Type names are compared ignoring case, so "Box" and "box" both count.
			if ((po.getType().getName().equalsIgnoreCase("box")) || (po.getType().getName().equalsIgnoreCase("tool"))) {
				boxesAndTools.add(po);
			}
		}
	}

	@Override
	public void setPlanner(IPlanner planner) {
		// The cast fails with ClassCastException for any planner that is not an MCP. MCP provides
		// getCurrent_world_state, which every coordinate lookup here depends on.
		this.planner = (MCP) planner;
	}

	@Override
	public synchronized void execute(String actionIn,
			List<Literal> observations) throws InterruptedException {
		// Keeps the part after the first colon. For example "0:(sleep-until-0600)" gives
		// "(sleep-until-0600)", which postProcess trims to "sleep-until-0600" and maps to "sleep".
		// A string without a colon throws ArrayIndexOutOfBoundsException.
		this.planOut = actionIn.split(":")[1];
		// postProcess can switch searchMode on, so the flag is read only after it.
		String msg = postProcess(planOut);
		
		if (searchMode) {
			Log.e("GiAR action","[" + MainActivity.prettyPrintDate(new Date()) + "] AI-->UNITY [search action 1]:\nUnityPlayer.UnitySendMessage(" + npcID + ",\t\"receiveAction\",\t" + msg + ");");
		} else {
			Log.e("GiAR action","[" + MainActivity.prettyPrintDate(new Date()) + "] AI-->UNITY [planned action]:\nUnityPlayer.UnitySendMessage(" + npcID + ",\t\"receiveAction\",\t" + msg + ");");
		}
		
		// Unity calls receiveAction on the game object named npcID, passing msg as its one string
		// argument.
		UnityPlayer.UnitySendMessage(npcID, "receiveAction", msg);

		Log.i("GiAR percept","[" + MainActivity.prettyPrintDate(new Date())+ "] " + npcID + " is waiting for new percept (after planning-phase)...");

		// Blocks until Unity puts the percept for this command on the queue.
		String jsonPercept = perceptQueue.take();
		
		Log.i("GiAR percept","[" + MainActivity.prettyPrintDate(new Date())+ "] " + npcID + " received new percept (after planning-phase)...");
		
		// This first percept can already end a search that postProcess started, for example when
		// the target is in view.
		processPerceptAndUpdateBeliefs(jsonPercept);

		if (searchMode) {
			// Each round clears the buffer first, so only the literals from the last percept of
			// the search reach the planner. getNextSearchAction resets the per-percept counter
			// before the next percept is read.
			while (searchMode) {
				additionalObservations.clear();
				msg = getNextSearchAction();
				
				Log.e("GiAR action","[" + MainActivity.prettyPrintDate(new Date()) + "] AI-->UNITY [search action 2+]:\nUnityPlayer.UnitySendMessage(" + npcID + ",\t\"receiveAction\",\t" + msg + ");");
				UnityPlayer.UnitySendMessage(npcID, "receiveAction", msg);
				
				Log.i("GiAR percept","[" + MainActivity.prettyPrintDate(new Date()) + "] " + npcID + " is waiting for new percept (during search-phase)...");
				
				jsonPercept = perceptQueue.take();
				
				Log.i("GiAR percept","[" + MainActivity.prettyPrintDate(new Date()) + "] " + npcID + " received new percept (during search-phase)...");
				
				processPerceptAndUpdateBeliefs(jsonPercept);
			}
		}

		// negatedGoal comes first, followed by the buffered literals in the order they were built.
		observations.add(negatedGoal);
		if (!additionalObservations.isEmpty()) {
			observations.addAll(additionalObservations);
			additionalObservations.clear();
		}
	}

	@Override
	public String getExecutionHistory() {
		return this.planOut;
	}

	/**
	 * Maps a planner action to a Unity command. It drops the first and last character, then
	 * matches the rest with equalsIgnoreCase, or with startsWith for actions that carry arguments.
	 * Cognitive and unrecognised actions become "no-op".
	 */
	private final String postProcess(String planningAction) {
		String msg = planningAction.substring(1, planningAction.length() - 1);

		if (msg.equalsIgnoreCase("pick-corn-into-own-box-for-1-hour")) {
			msg = "pick-corn " + unityIdOfBoxOfActor;

		} else if (msg.equalsIgnoreCase("pick-up-own-tool-from-the-ground-instantly")) {
			msg = "pick-up-tool " + unityIdOfToolOfActor;

		} else if (msg.equalsIgnoreCase("drop-own-tool-on-the-ground-instantly")) {
			msg = "drop-tool";

		} else if (msg.startsWith("pick-up-own-tool-from-a-box-instantly")) {
			// Matched by prefix because the name carries arguments, but Unity receives only the
			// tool id.
			msg =  "pick-up-tool " + unityIdOfToolOfActor;

		} else if (msg.equalsIgnoreCase("put-own-tool-into-own-box-instantly")) {
			msg = "put-tool " + unityIdOfBoxOfActor;

		} else if (msg.equalsIgnoreCase("pick-up-own-box-instantly")) {
			msg = "pick-up-box " + unityIdOfBoxOfActor;

		} else if (msg.equalsIgnoreCase("drop-own-box-instantly")) {
			msg = "drop-box";

		} else if (msg.equalsIgnoreCase("buy-1-food-and-eat-it-for-1-hour")) {
			msg = "eat";

		} else if (msg.equalsIgnoreCase("sleep-until-0600")) {
			msg = "sleep";

		} else if (msg.equalsIgnoreCase("take-rest-for-1-hour")) {
			msg = "take-rest";

		} else if (msg.equalsIgnoreCase("open-own-box-instantly")) {
			msg = "open " + unityIdOfBoxOfActor;

		} else if (msg.equalsIgnoreCase("pay-for-school-at-school-entrance-and-enter-school-instantly")) {
			msg = "pay";

		} else if (msg.equalsIgnoreCase("study-in-school-for-1-hour")) {
			msg = "study";

		} else if (msg.equalsIgnoreCase("pay-for-gym-at-gym-entrance-and-enter-gym-instantly")) {
			msg = "pay";

		} else if (msg.equalsIgnoreCase("work-out-in-gym-for-1-hour")) {
			msg = "work-out";

		} else if (msg.startsWith("move-to-a-location-in-uncertain-duration")) {
			// The second space-separated token is a PDDL object name, replaced by that object's
			// believed x and z. For example, an object believed at x 4.0 and z -2.5 gives "move-to
			// 4.0 -2.5".
			msg = "move-to " + translateMoveToArgToCoords((msg.split(" ")[1]));

		} else if (msg.equalsIgnoreCase("search-for-own-box-on-the-farm-while-all-is-well")) {
			// Starts the search from the farm point nearest the box's last believed x and z. The
			// first search move is returned in place of a planned command.
			searchMode = true;
			searchTargetType = "box";
			searchTargetName = unityIdOfBoxOfActor;

			funcInstXCoordOf = new FunctionInstance(funcDefXCoordOf, Arrays.asList(new IObjectExpr[] {pddlObjBoxOfActor }));
			funcInstZCoordOf = new FunctionInstance(funcDefZCoordOf, Arrays.asList(new IObjectExpr[] {pddlObjBoxOfActor }));
			init_POI_idx(planner.getCurrent_world_state().getFunctionValue(funcInstXCoordOf).doubleValue(),
					planner.getCurrent_world_state().getFunctionValue(funcInstZCoordOf).doubleValue());
			msg = getNextSearchAction();

		} else if (msg.equalsIgnoreCase("search-for-own-tool-on-the-farm-while-all-is-well")) {
			// Same as the box search, but for the actor's own tool; in tool search, closed boxes
			// can also become the next action.
			searchMode = true;
			searchTargetType = "tool";
			searchTargetName = unityIdOfToolOfActor;

			funcInstXCoordOf = new FunctionInstance(funcDefXCoordOf, Arrays.asList(new IObjectExpr[] { pddlObjToolOfActor }));
			funcInstZCoordOf = new FunctionInstance(funcDefZCoordOf, Arrays.asList(new IObjectExpr[] { pddlObjToolOfActor }));
			init_POI_idx(planner.getCurrent_world_state().getFunctionValue(funcInstXCoordOf).doubleValue(),
					planner.getCurrent_world_state().getFunctionValue(funcInstZCoordOf).doubleValue());
			msg = getNextSearchAction();

		} else if (msg.startsWith("cognitive")) {
			// Cognitive actions have no Unity counterpart, so the NPC idles.
			msg = "no-op";

		} else {
			// unknown action
			msg = "no-op";
		}

		return msg;
	}

	/**
	 * A count below 4 sends a move to the current farm point and advances the index; 4 or more
	 * opens closedBoxToOpen. For example, empty hands (1), then a closed box "BoxB" (2), with no
	 * holder (3) and no user (4), gives "open BoxB". Without such a box, the NPC moves to the next
	 * point.
	 */
	private final String getNextSearchAction() {
		String msg;
		
		if (currentSearchState < 4) {
			// needs a move-to:
			msg = "move-to " + MainActivity.FARM_POIS.get(current_POI_idx).getFirst() + " "	+ MainActivity.FARM_POIS.get(current_POI_idx).getSecond();
			// Advances so the following search move goes to the next point in FARM_POIS.
			inc_POI_idx();
		} else {
			// needs an open-action:
			msg = "open " + closedBoxToOpen;
		}

		// The count builds up across several handler calls for one percept, so it is reset here
		// when the action is chosen, not inside the handlers.
		currentSearchState = 0;
		closedBoxToOpen = "";

		return msg;
	}

	/**
	 * Looks up the object by the name as given and joins its believed x and z from the current
	 * world state with a space. Each value uses Java's default double form, so 12 becomes "12.0".
	 */
	private String translateMoveToArgToCoords(String pddlObjName) {
		// x-coordinate:
		funcInstXCoordOf = new FunctionInstance(funcDefXCoordOf, Arrays.asList(new IObjectExpr[] { problem.getObject(pddlObjName) }));
		String x = planner.getCurrent_world_state().getFunctionValue(funcInstXCoordOf).doubleValue() + "";

		// z-coordinate:
		funcInstZCoordOf = new FunctionInstance(funcDefZCoordOf, Arrays.asList(new IObjectExpr[] { problem.getObject(pddlObjName) }));
		String z = planner.getCurrent_world_state().getFunctionValue(funcInstZCoordOf).doubleValue() + "";
		return x + " " + z;
	}

	/**
	 * Linear scan for the farm point with the smallest Euclidean distance to (x, z). Ties keep the
	 * lower index because the comparison is strict, and FARM_POIS must not be empty. For points
	 * (0,0) and (10,0) and target (6,1), the distances are about 6.08 and 4.12, so index 1 is
	 * chosen.
	 */
	private final void init_POI_idx(double x, double z) {
		double dx = Math.abs((MainActivity.FARM_POIS.get(0).getFirst().doubleValue() - x));
		double dz = Math.abs((MainActivity.FARM_POIS.get(0).getSecond().doubleValue() - z));
		
		int idx = 0;
		double minD = Math.sqrt((dx * dx) + (dz * dz));
		double d;
		
		for (int i = 1; i < MainActivity.FARM_POIS.size(); i++) {
			dx = Math.abs((MainActivity.FARM_POIS.get(i).getFirst().doubleValue() - x));
			dz = Math.abs((MainActivity.FARM_POIS.get(i).getSecond().doubleValue() - z));
			d = Math.sqrt((dx * dx) + (dz * dz));
			
			if (d < minD) {
				minD = d;
				idx = i;
			}
		}

		this.current_POI_idx = idx;
	}

	/**
	 * Wraps around; with three points the index goes 0, 1, 2, 0.
	 */
	private final void inc_POI_idx() {
		if (current_POI_idx < (MainActivity.FARM_POIS.size() - 1)) {
			this.current_POI_idx++;
		} else {
			this.current_POI_idx = 0;
		}
	}

	/**
	 * Reads the first percept before any action and writes its literals straight into the
	 * planner's world state with addOrReplaceLiteral. setPlanner must have been called first.
	 */
	public synchronized void processInitialPercept() throws InterruptedException {
		Log.i("GiAR percept", "[" + MainActivity.prettyPrintDate(new Date()) + "] " + npcID + " is waiting for new percept (initially)...");
		
		String jsonPercept = perceptQueue.take();
		
		Log.i("GiAR percept", "[" + MainActivity.prettyPrintDate(new Date()) + "] " + npcID + " received new percept (initially)...");
		
		processPerceptAndUpdateBeliefs(jsonPercept);
		
		for (Literal l : additionalObservations) {
			planner.getCurrent_world_state().addOrReplaceLiteral(l);
		}
		
		additionalObservations.clear();
	}

	/**
	 * Works in a fixed order: game time, the NPC itself, expected objects, visible objects, then
	 * unknown coordinates for expected objects not seen. A JSON parse error skips the rest of the
	 * work, but literals already buffered stay. Number-format and cast errors are not caught here.
	 */
	public void processPerceptAndUpdateBeliefs(String json) throws InterruptedException {
		try {
			JSONArray vp, array;
			JSONObject jo = (JSONObject) parser.parse(json),	jsonobj;

			// A missing or empty gametime keeps the previous currentGametime and adds no
			// current-time literal.
			if (jo.containsKey("gametime")) {
				if (!((String) jo.get("gametime")).isEmpty()) {
					currentGametime = Integer.parseInt((String) jo.get("gametime"));

					funcInstCurrentTime = new FunctionInstance(funcDefCurrentTime, NO_ARGS);
					funcLitCurrentTime = new FunctionLiteral(funcInstCurrentTime, BigDecimal.valueOf(currentGametime));
					additionalObservations.add(funcLitCurrentTime);
				}
			}

			// The NPC's own state goes first, so hunger, tiredness or time can end a search before
			// any other object is looked at.
			processNPCPerceptAndUpdateBeliefs((JSONObject) parser.parse((String) jo.get("self")));
			// Position of the NPC itself:
			objectPosition = ((String) ((JSONObject) parser.parse((String) jo.get("self"))).get("position")).toLowerCase(Locale.US).split(",");

			// Rebuilt for every percept from the beliefs held before it.
			expectedBoxesAndTools.clear();
			// Go over boxes and tools in the known context of PDDL-objects
			// (from the problem).
			// If they are close enough to the NPC (=the agent) they are
			// expected to be seen; those that are not seen within this
			// percept will have unknown coordinates later on in this method.
			for (PDDLObject po : boxesAndTools) {
				funcInstXCoordOf = new FunctionInstance(funcDefXCoordOf, Arrays.asList(new IObjectExpr[] { po }));
				// Range test on each axis against believed coordinates. With the NPC at x 10, z 5
				// and a box believed at x 16, z 12, the gaps of 6 and 7 are both at most 7.5, so
				// the box is expected.
				if (Math.abs(planner.getCurrent_world_state().getFunctionValue(funcInstXCoordOf).doubleValue() - Double.parseDouble(objectPosition[0])) <= MAX_PERCEPTION_DISTANCE) {
					funcInstZCoordOf = new FunctionInstance(funcDefZCoordOf, Arrays.asList(new IObjectExpr[] { po }));
					if (Math.abs(planner.getCurrent_world_state().getFunctionValue(funcInstZCoordOf).doubleValue() - Double.parseDouble(objectPosition[2])) <= MAX_PERCEPTION_DISTANCE) {
						expectedBoxesAndTools.add(po);
					}
				}
			}

			// vp lists the visible objects, and each object element is dispatched on its
			// "object-type".
			vp = (JSONArray) parser.parse((String) jo.get("vp"));
			array = (JSONArray) parser.parse((String) jo.get("hp"));

			for (int i = 0; i < vp.size(); i++) {
				// Only elements whose class is exactly JSONObject are read. Other elements, and
				// objects without an "object-type", are skipped without a log.
				if ((vp.get(i)).getClass().equals(JSONObject.class)) {
					jsonobj = (JSONObject) vp.get(i);

					if (jsonobj != null) {
						if (!((String) jsonobj.get("object-type") == null)) {
							switch (((String) jsonobj.get("object-type"))
									.toLowerCase(Locale.US)) {
							case "npc":
								processNPCPerceptAndUpdateBeliefs(jsonobj);
								break;
							case "box":
								processBoxPerceptAndUpdateBeliefs(jsonobj);
								break;
							case "tool":
								processToolPerceptAndUpdateBeliefs(jsonobj);
								break;
							case "corn":
								// corn percepts are ignored
								break;
							default:
								Log.e("GiAR percept","[" + MainActivity.prettyPrintDate(new Date()) + "] ERROR: illegal VP (Visual Percept) received by NPC, " + npcID + ", from Unity: " + jsonobj);
							}
						}
					}
				}
			}

			// Finally, the boxes and tools that were expected nearby but not seen in this percept are marked as having unknown coordinates.
			for (PDDLObject po : expectedBoxesAndTools) {
				// Runs after the vp loop, so the box and tool handlers have already removed every
				// object they saw.
				predInstKnowsCoordsOf = new PredicateInstance(predDefKnowsCoordsOf, Arrays.asList(new IObjectExpr[] { po }));
				predLitKnowsCoordsOf = new PredicateLiteral(predInstKnowsCoordsOf, false);
				additionalObservations.add(predLitKnowsCoordsOf);
			}

		} catch (ParseException pe) {
			// The parse error and its position go to standard output and the method returns
			// normally, so execute continues with whatever was buffered.
			System.out.println("JSON error position: " + pe.getPosition());
			System.out.println(pe);
		}
	}

	/**
	 * Records position, health, iq, sq, uq, money, hunger, strength and tired for the named NPC,
	 * plus what it carries. iq, sq, hunger and tired go through Integer.parseInt, so they must be
	 * whole-number strings; the other values may be decimals.
	 */
	private void processNPCPerceptAndUpdateBeliefs(JSONObject jsonobj) {
		String unityObjName = (String) jsonobj.get("object-name");
		perceivedObject = problem.getObject(unityObjName.toLowerCase(Locale.US));
		objectPosition = ((String) jsonobj.get("position")).toLowerCase(Locale.US)
				.split(",");
		funcInstXCoordOf = new FunctionInstance(funcDefXCoordOf, Arrays
				.asList(new IObjectExpr[] { perceivedObject }));
		funcLitXCoordOf = new FunctionLiteral(funcInstXCoordOf, BigDecimal
				.valueOf(Double.valueOf(objectPosition[0]).doubleValue()));
		additionalObservations.add(funcLitXCoordOf);

		funcInstZCoordOf = new FunctionInstance(funcDefZCoordOf, Arrays
				.asList(new IObjectExpr[] { perceivedObject }));
		funcLitZCoordOf = new FunctionLiteral(funcInstZCoordOf, BigDecimal
				.valueOf(Double.valueOf(objectPosition[2]).doubleValue()));
		additionalObservations.add(funcLitZCoordOf);

		funcInstHealth = new FunctionInstance(funcDefHealth, Arrays.asList(new IObjectExpr[] { perceivedObject }));
		funcLitHealth = new FunctionLiteral(
				funcInstHealth,
				BigDecimal.valueOf(Double.parseDouble((String) jsonobj.get("health"))));
		additionalObservations.add(funcLitHealth);

		funcInstIQ = new FunctionInstance(funcDefIQ, Arrays.asList(new IObjectExpr[] { perceivedObject }));
		funcLitIQ = new FunctionLiteral(funcInstIQ, BigDecimal.valueOf(Integer.parseInt((String) jsonobj.get("iq"))));
		additionalObservations.add(funcLitIQ);

		funcInstSQ = new FunctionInstance(funcDefSQ, Arrays.asList(new IObjectExpr[] { perceivedObject }));
		funcLitSQ = new FunctionLiteral(funcInstSQ, BigDecimal.valueOf(Integer.parseInt((String) jsonobj.get("sq"))));
		additionalObservations.add(funcLitSQ);

		funcInstUQ = new FunctionInstance(funcDefUQ, Arrays.asList(new IObjectExpr[] { perceivedObject }));
		funcLitUQ = new FunctionLiteral(funcInstUQ, BigDecimal
				.valueOf(Double.parseDouble((String) jsonobj.get("uq"))));
		additionalObservations.add(funcLitUQ);

		funcInstMoney = new FunctionInstance(funcDefMoney, Arrays
				.asList(new IObjectExpr[] { perceivedObject }));
		funcLitMoney = new FunctionLiteral(funcInstMoney, BigDecimal
				.valueOf(Double.parseDouble((String) jsonobj.get("money"))));
		additionalObservations.add(funcLitMoney);

		funcInstHunger = new FunctionInstance(funcDefHunger,
				Arrays.asList(new IObjectExpr[] { perceivedObject }));
		funcLitHunger = new FunctionLiteral(funcInstHunger, BigDecimal
				.valueOf(Integer.parseInt((String) jsonobj.get("hunger"))));
		additionalObservations.add(funcLitHunger);

		funcInstStrength = new FunctionInstance(funcDefStrength, Arrays
				.asList(new IObjectExpr[] { perceivedObject }));
		funcLitStrength = new FunctionLiteral(funcInstStrength, BigDecimal
				.valueOf(Double.parseDouble((String) jsonobj.get("strength"))));
		additionalObservations.add(funcLitStrength);

		funcInstTired = new FunctionInstance(funcDefTired, Arrays
				.asList(new IObjectExpr[] { perceivedObject }));
		funcLitTired = new FunctionLiteral(funcInstTired, BigDecimal
				.valueOf(Integer.parseInt((String) jsonobj.get("tired"))));
		additionalObservations.add(funcLitTired);

		// Only the agent's own percept is checked against the search limits; for example, hunger
		// 81 ends the search even though the target is unseen. Otherwise, during a tool search,
		// empty hands move the count from 0 to 1, which lets box percepts count.
		if (searchMode) {
			if (unityObjName.equalsIgnoreCase(npcID)) {
				if ((funcLitTired.getValue().doubleValue() > SEARCH_MAX_TIRED)
						|| (funcLitHunger.getValue().doubleValue() > SEARCH_MAX_HUNGER)
						|| (this.currentGametime > SEARCH_MAX_GAMETIME)) {
					searchMode = false;
				} else if (searchTargetType.equalsIgnoreCase("tool")
						&& (((String) jsonobj.get("carries")).isEmpty())) {
					currentSearchState++;
				}
			}
		}

		// Reported every time: true only when "carries" is non-empty, so an NPC with empty hands
		// is reported as holding nothing.
		predInstHoldsSomething = new PredicateInstance(predDefHoldsSomething,
				Arrays.asList(new IObjectExpr[] { perceivedObject }));
		predLitHoldsSomething = new PredicateLiteral(predInstHoldsSomething,
				!((String) jsonobj.get("carries")).isEmpty());
		additionalObservations.add(predLitHoldsSomething);

		if (!((String) jsonobj.get("carries")).isEmpty()) {
			// NPC carries an object
			objFuncInstHolds = new ObjectFunctionInstance(objFuncDefHolds,
					Arrays.asList(new IObjectExpr[] { perceivedObject }));
			relatedObject = problem.getObject(((String) jsonobj.get("carries"))
					.toLowerCase(Locale.US));
			objFuncLitHolds = new ObjectFunctionLiteral(objFuncInstHolds,
					relatedObject);
			additionalObservations.add(objFuncLitHolds);

			predInstHeldBySomeone = new PredicateInstance(predDefHeldBySomeone,
					Arrays.asList(new IObjectExpr[] { relatedObject }));
			predLitHeldBySomeone = new PredicateLiteral(
					predInstHeldBySomeone, true);
			additionalObservations.add(predLitHeldBySomeone);

			// The carried object now has the same location-coordinates as the
			// NPC carrying the object
			funcInstXCoordOf = new FunctionInstance(funcDefXCoordOf, Arrays
					.asList(new IObjectExpr[] { relatedObject }));
			funcLitXCoordOf = new FunctionLiteral(funcInstXCoordOf, BigDecimal
					.valueOf(Double.valueOf(objectPosition[0]).doubleValue()));
			additionalObservations.add(funcLitXCoordOf);

			funcInstZCoordOf = new FunctionInstance(funcDefZCoordOf, Arrays
					.asList(new IObjectExpr[] { relatedObject }));
			funcLitZCoordOf = new FunctionLiteral(funcInstZCoordOf, BigDecimal
					.valueOf(Double.valueOf(objectPosition[2]).doubleValue()));
			additionalObservations.add(funcLitZCoordOf);

			// The object is located in the NPC
			objFuncInstLocationOf = new ObjectFunctionInstance(
					objFuncDefLocationOf,
					Arrays.asList(new IObjectExpr[] { relatedObject }));
			objFuncLitLocationOf = new ObjectFunctionLiteral(
					objFuncInstLocationOf, perceivedObject);
			additionalObservations.add(objFuncLitLocationOf);
		}
	}

	/**
	 * Records a box's coordinates, known position, open state, contents and corn when open, holder
	 * and use. Seeing the box being searched for ends a box search at once. During a tool search
	 * it also advances the count described at currentSearchState.
	 */
	private void processBoxPerceptAndUpdateBeliefs(JSONObject jsonobj) {
		String unityObjName = (String) jsonobj.get("object-name");
		if (searchMode && searchTargetType.equalsIgnoreCase("box") && (unityObjName.equalsIgnoreCase(searchTargetName))) {
			searchMode = false;
		}

		perceivedObject = problem.getObject(unityObjName.toLowerCase(Locale.US));
		objectPosition = ((String) jsonobj.get("position")).toLowerCase(Locale.US).split(",");

		funcInstXCoordOf = new FunctionInstance(funcDefXCoordOf, Arrays
				.asList(new IObjectExpr[] { perceivedObject }));
		funcLitXCoordOf = new FunctionLiteral(funcInstXCoordOf, BigDecimal
				.valueOf(Double.valueOf(objectPosition[0]).doubleValue()));
		additionalObservations.add(funcLitXCoordOf);

		funcInstZCoordOf = new FunctionInstance(funcDefZCoordOf, Arrays
				.asList(new IObjectExpr[] { perceivedObject }));
		funcLitZCoordOf = new FunctionLiteral(funcInstZCoordOf, BigDecimal
				.valueOf(Double.valueOf(objectPosition[2]).doubleValue()));
		additionalObservations.add(funcLitZCoordOf);

		predInstKnowsCoordsOf = new PredicateInstance(predDefKnowsCoordsOf,
				Arrays.asList(new IObjectExpr[] { perceivedObject }));
		predLitKnowsCoordsOf = new PredicateLiteral(predInstKnowsCoordsOf, true);
		additionalObservations.add(predLitKnowsCoordsOf);
		// Seen in this percept, so it will not be marked as having unknown coordinates.
		expectedBoxesAndTools.remove(perceivedObject);

		predInstOpened = new PredicateInstance(predDefOpened, Arrays
				.asList(new IObjectExpr[] { perceivedObject }));
		// Only the text "true", in any case, counts as open; any other value counts as closed.
		isOpen = ((String) jsonobj.get("isOpen")).equalsIgnoreCase("true");
		predLitOpened = new PredicateLiteral(predInstOpened, isOpen);
		additionalObservations.add(predLitOpened);

		if (isOpen) {
			predInstContainsSomething = new PredicateInstance(
					predDefContainsSomething,
					Arrays.asList(new IObjectExpr[] { perceivedObject }));

			// "ieEmpty" is checked before "isEmpty". With neither key present, an open box is
			// taken as empty, so no contents literals are built.
			if (jsonobj.containsKey("ieEmpty")) {
				isEmpty = ((String) jsonobj.get("ieEmpty"))
						.equalsIgnoreCase("true");
			} else if (jsonobj.containsKey("isEmpty")) {
				isEmpty = ((String) jsonobj.get("isEmpty"))
						.equalsIgnoreCase("true");
			} else {
				isEmpty = true;
			}

			predLitContainsSomething = new PredicateLiteral(
					predInstContainsSomething, !isEmpty);
			additionalObservations.add(predLitContainsSomething);

			if (!isEmpty) {
				// Box contains an object
				relatedObject = problem.getObject(((String) jsonobj
						.get("contains")).toLowerCase(Locale.US));
				// An unknown content name is only logged; the literals below are still built with
				// whatever getObject returned.
				if (relatedObject == null) {
					System.err.println("ERROR: 'contains' property of BOX VP has an unknown value: " + ((String)jsonobj.get("contains")) + " ...related BOX VP: " + jsonobj.toJSONString());
				}

				objFuncInstContains = new ObjectFunctionInstance(
						objFuncDefContains,
						Arrays.asList(new IObjectExpr[] { perceivedObject }));
				objFuncLitContains = new ObjectFunctionLiteral(
						objFuncInstContains, relatedObject);
				additionalObservations.add(objFuncLitContains);

				predInstContainedBySomething = new PredicateInstance(
						predDefContainedBySomething,
						Arrays.asList(new IObjectExpr[] { relatedObject }));
				predLitContainedBySomething = new PredicateLiteral(
						predInstContainedBySomething, true);
				additionalObservations.add(predLitContainedBySomething);

				// The contained object now has the same location-coordinates as
				// the box containing the object
				funcInstXCoordOf = new FunctionInstance(funcDefXCoordOf, Arrays
						.asList(new IObjectExpr[] { relatedObject }));
				funcLitXCoordOf = new FunctionLiteral(funcInstXCoordOf,
						BigDecimal.valueOf(Double.valueOf(objectPosition[0])
								.doubleValue()));
				additionalObservations.add(funcLitXCoordOf);

				funcInstZCoordOf = new FunctionInstance(funcDefZCoordOf, Arrays
						.asList(new IObjectExpr[] { relatedObject }));
				funcLitZCoordOf = new FunctionLiteral(funcInstZCoordOf,
						BigDecimal.valueOf(Double.valueOf(objectPosition[2])
								.doubleValue()));
				additionalObservations.add(funcLitZCoordOf);

				// The object is located in the box
				objFuncInstLocationOf = new ObjectFunctionInstance(
						objFuncDefLocationOf,
						Arrays.asList(new IObjectExpr[] { relatedObject }));
				objFuncLitLocationOf = new ObjectFunctionLiteral(
						objFuncInstLocationOf, perceivedObject);
				additionalObservations.add(objFuncLitLocationOf);

			}
			
			// Corn amount is read only for open boxes, and only when the field is present and
			// non-empty.
			if ((jsonobj.containsKey("amountOfCorn")) && (!((String) jsonobj.get("amountOfCorn")).isEmpty())) {
				funcInstAmountOfCorn = new FunctionInstance(funcDefAmountOfCorn, Arrays.asList(new IObjectExpr[] { perceivedObject }));
				funcLitAmountOfCorn = new FunctionLiteral(funcInstAmountOfCorn, BigDecimal.valueOf(Double.parseDouble((String) jsonobj.get("amountOfCorn"))));
				additionalObservations.add(funcLitAmountOfCorn);
			}
		} else if (searchMode && searchTargetType.equalsIgnoreCase("tool")) {
			// A closed box counts only after the agent's empty hands were seen (state above 0) and
			// while no box has reached 4. Its name is kept as the box to open.
			if (currentSearchState > 0 && currentSearchState < 4) {
				currentSearchState++;
				closedBoxToOpen = unityObjName;
			}
		}

		// held-by-someone is reported for the box every time, true only when "held-by" is
		// non-empty.
		predInstHeldBySomeone = new PredicateInstance(predDefHeldBySomeone,
				Arrays.asList(new IObjectExpr[] { perceivedObject }));
		predLitHeldBySomeone = new PredicateLiteral(predInstHeldBySomeone,
				!((String) jsonobj.get("held-by")).isEmpty());
		additionalObservations.add(predLitHeldBySomeone);

		if (!((String) jsonobj.get("held-by")).isEmpty()) {
			// Box is held by an NPC
			relatedObject = problem.getObject(((String) jsonobj.get("held-by"))
					.toLowerCase(Locale.US));
			objFuncInstHolds = new ObjectFunctionInstance(objFuncDefHolds,
					Arrays.asList(new IObjectExpr[] { relatedObject }));
			objFuncLitHolds = new ObjectFunctionLiteral(objFuncInstHolds,
					perceivedObject);
			additionalObservations.add(objFuncLitHolds);
		} else if (searchMode && searchTargetType.equalsIgnoreCase("tool")) {
			// In a tool search, an unheld box advances the count only after the closed-box step,
			// for example from 2 to 3.
			if (currentSearchState > 1) {
				currentSearchState++;
			}
		}

		predInstIsUsed = new PredicateInstance(predDefIsUsed, Arrays
				.asList(new IObjectExpr[] { perceivedObject }));
		predLitIsUsed = new PredicateLiteral(predInstIsUsed,
				!((String) jsonobj.get("used-by")).isEmpty());
		// An unused box advances the count from 3 to 4, which makes getNextSearchAction open it.
		if (searchMode && searchTargetType.equalsIgnoreCase("tool") && currentSearchState > 2) {
			if (((String) jsonobj.get("used-by")).isEmpty()) {
				currentSearchState++;
			}
		}
		additionalObservations.add(predLitIsUsed);

		// A box that stopped the count at 1, 2 or 3 drops it back to 1, so the next box in the
		// same percept is judged from scratch. Once 4 is reached this reset no longer applies, and
		// later boxes leave closedBoxToOpen as it is.
		if (searchMode && searchTargetType.equalsIgnoreCase("tool") && currentSearchState > 0
				&& currentSearchState < 4) {
			// Reset the current search-state
			currentSearchState = 1;
		}
	}

	/**
	 * Seeing the tool being searched for ends a tool search and clears the count and chosen box.
	 * The tool's coordinates, known position, holder and containing box are then recorded, with
	 * holder and container literals built only when those fields are non-empty.
	 */
	private void processToolPerceptAndUpdateBeliefs(JSONObject jsonobj) {
		String unityObjName = (String) jsonobj.get("object-name");
		if (searchMode && searchTargetType.equalsIgnoreCase("tool") && (unityObjName.equalsIgnoreCase(searchTargetName))) {
			searchMode = false;
			// The count and box of this percept don't carry into the next search.
			currentSearchState = 0;
			closedBoxToOpen = "";
		}

		perceivedObject = problem.getObject(unityObjName.toLowerCase(Locale.US));
		objectPosition = ((String) jsonobj.get("position")).toLowerCase(Locale.US).split(",");

		funcInstXCoordOf = new FunctionInstance(funcDefXCoordOf, Arrays
				.asList(new IObjectExpr[] { perceivedObject }));
		funcLitXCoordOf = new FunctionLiteral(funcInstXCoordOf, BigDecimal
				.valueOf(Double.valueOf(objectPosition[0]).doubleValue()));
		additionalObservations.add(funcLitXCoordOf);

		funcInstZCoordOf = new FunctionInstance(funcDefZCoordOf, Arrays
				.asList(new IObjectExpr[] { perceivedObject }));
		funcLitZCoordOf = new FunctionLiteral(funcInstZCoordOf, BigDecimal
				.valueOf(Double.valueOf(objectPosition[2]).doubleValue()));
		additionalObservations.add(funcLitZCoordOf);

		predInstKnowsCoordsOf = new PredicateInstance(predDefKnowsCoordsOf,
				Arrays.asList(new IObjectExpr[] { perceivedObject }));
		predLitKnowsCoordsOf = new PredicateLiteral(predInstKnowsCoordsOf, true);
		additionalObservations.add(predLitKnowsCoordsOf);
		// Seen in this percept, so it drops out of the set of objects expected but not seen.
		expectedBoxesAndTools.remove(perceivedObject);

		predInstHeldBySomeone = new PredicateInstance(predDefHeldBySomeone,
				Arrays.asList(new IObjectExpr[] { perceivedObject }));
		predLitHeldBySomeone = new PredicateLiteral(predInstHeldBySomeone,
				!((String) jsonobj.get("held-by")).isEmpty());
		additionalObservations.add(predLitHeldBySomeone);

		// The holder is reported as holding something and as holding this tool, and the tool is
		// placed at the holder.
		if (!((String) jsonobj.get("held-by")).isEmpty()) {
			// Tool is held by an NPC
			relatedObject = problem.getObject(((String) jsonobj.get("held-by"))
					.toLowerCase(Locale.US));
			predInstHoldsSomething = new PredicateInstance(
					predDefHoldsSomething,
					Arrays.asList(new IObjectExpr[] { relatedObject }));
			predLitHoldsSomething = new PredicateLiteral(
					predInstHoldsSomething, true);
			additionalObservations.add(predLitHoldsSomething);

			objFuncInstHolds = new ObjectFunctionInstance(objFuncDefHolds,
					Arrays.asList(new IObjectExpr[] { relatedObject }));
			objFuncLitHolds = new ObjectFunctionLiteral(objFuncInstHolds,
					perceivedObject);
			additionalObservations.add(objFuncLitHolds);

			// The tool is located in the NPC
			objFuncInstLocationOf = new ObjectFunctionInstance(
					objFuncDefLocationOf,
					Arrays.asList(new IObjectExpr[] { perceivedObject }));
			objFuncLitLocationOf = new ObjectFunctionLiteral(
					objFuncInstLocationOf, relatedObject);
			additionalObservations.add(objFuncLitLocationOf);
		}

		predInstContainedBySomething = new PredicateInstance(
				predDefContainedBySomething,
				Arrays.asList(new IObjectExpr[] { perceivedObject }));
		predLitContainedBySomething = new PredicateLiteral(
				predInstContainedBySomething,
				!((String) jsonobj.get("containedBy")).isEmpty());
		additionalObservations.add(predLitContainedBySomething);

		// The box is reported as containing this tool, and the tool's location becomes that box;
		// the tool's coordinates stay as its own reported position.
		if (!((String) jsonobj.get("containedBy")).isEmpty()) {
			// Tool is contained by a box
			relatedObject = problem.getObject(((String) jsonobj.get("containedBy"))
					.toLowerCase(Locale.US));
			predInstContainsSomething = new PredicateInstance(predDefContainsSomething, Arrays.asList(new IObjectExpr[] { relatedObject }));
			predLitContainsSomething = new PredicateLiteral(predInstContainsSomething, true);
			additionalObservations.add(predLitContainsSomething);

			objFuncInstContains = new ObjectFunctionInstance(objFuncDefContains, Arrays.asList(new IObjectExpr[] { relatedObject }));
			objFuncLitContains = new ObjectFunctionLiteral(objFuncInstContains, perceivedObject);
			additionalObservations.add(objFuncLitContains);

			// The tool is located in the box
			objFuncInstLocationOf = new ObjectFunctionInstance(objFuncDefLocationOf, Arrays.asList(new IObjectExpr[] { perceivedObject }));
			objFuncLitLocationOf = new ObjectFunctionLiteral(objFuncInstLocationOf, relatedObject);
			additionalObservations.add(objFuncLitLocationOf);
		}
	}

	/**
	 * Records only a corn object's x and z from its "position" field.
	 */
	private void processCornPerceptAndUpdateBeliefs(JSONObject jsonobj) {
		perceivedObject = problem.getObject(((String) jsonobj.get("object-name"))
				.toLowerCase(Locale.US));
		objectPosition = ((String) jsonobj.get("position")).toLowerCase(Locale.US)	.split(",");

		funcInstXCoordOf = new FunctionInstance(funcDefXCoordOf, Arrays
				.asList(new IObjectExpr[] { perceivedObject }));
		funcLitXCoordOf = new FunctionLiteral(funcInstXCoordOf, BigDecimal
				.valueOf(Double.valueOf(objectPosition[0]).doubleValue()));
		additionalObservations.add(funcLitXCoordOf);

		funcInstZCoordOf = new FunctionInstance(funcDefZCoordOf, Arrays
				.asList(new IObjectExpr[] { perceivedObject }));
		funcLitZCoordOf = new FunctionLiteral(funcInstZCoordOf, BigDecimal
				.valueOf(Double.valueOf(objectPosition[2]).doubleValue()));
		additionalObservations.add(funcLitZCoordOf);
	}
}
