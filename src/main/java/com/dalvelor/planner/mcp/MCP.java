/*
 * Runs an online planning loop: it searches a tree of TreeNode objects over grounded PDDL actions,
 * picks the best child of the current root, hands that action to an IExecutor and then moves the
 * root forward. The constructor, restart and reset each ground actions per agent according to the
 * map mode. They also pick a no-op action string and a prime modulus, which qr and getP expose,
 * and seed the root from the problem's start state. start() blocks in the calling thread until
 * stop() is called; a shared timer calls interrupt() to end each step's search, and restart() only
 * raises a flag that start() acts on at its next outer pass. Execution listeners hear about
 * thinking, execution and belief updates, and once per run about reaching the goal.
 */
package com.dalvelor.planner.mcp;

import com.dalvelor.frame.event.ActionEvent;
import com.dalvelor.frame.event.DurativeEvent;
import com.dalvelor.frame.reflect.ReflectiveObject;
import com.dalvelor.frame.time.FrameTime;
import com.dalvelor.planner.IPlanner;
import com.dalvelor.planner.executor.IExecutionListener;
import com.dalvelor.planner.executor.IExecutor;
import com.dalvelor.planner.gp.Graphplan;
import com.dalvelor.planner.gp.pg.PGraph;
import com.dalvelor.planner.pddl.Domain;
import com.dalvelor.planner.pddl.Problem;
import com.dalvelor.planner.pddl.actions.ActionInstanceCombination;
import com.dalvelor.planner.pddl.actions.ActionInstanceCombinations;
import com.dalvelor.planner.pddl.actions.ActionInstances;
import com.dalvelor.planner.pddl.actions.IAction;
import com.dalvelor.planner.pddl.actions.IActions;
import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.beliefstate.exception.InconsistentLiteralException;
import com.dalvelor.planner.pddl.goals.IConstraintGoalDesc;
import com.dalvelor.planner.pddl.goals.IGoalDesc;
import com.dalvelor.planner.pddl.literals.Literal;
import com.dalvelor.planner.pddl.literals.functions.FunctionInstance;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.parser.exception.IllDefinedProblemException;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.util.ElapsedTimer;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * Generic MCP
 */
public final class MCP extends ReflectiveObject implements IPlanner {

  //-----------------------------------------------------------------------------------------------
  // Constants
  //-----------------------------------------------------------------------------------------------
  private static final int DEFAULT_MAX_ITERATIONS = 100_000;
  /**
   * Minimum number of tree iterations in the first planning step; start() raises it in steps of 20
   * while the root still shows a value of 0 for self.
   */
  private static final int DEFAULT_INIT_ITERATIONS = 100;
  /**
   * How many times that first-step widening may happen; with the defaults the first step can run
   * up to 100 + 10 × 20 = 300 guaranteed iterations.
   */
  private static final int DEFAULT_INC_INIT_ITERATIONS = 10;
  /**
   * Delay in milliseconds before the shared timer calls interrupt(), as passed to Timer.schedule.
   */
  private static final long DEFAULT_TIMEOUT = 100;

  /**
   * Default rollout depth; when a planning graph is built, the constructor replaces it with a
   * value derived from the graph depth.
   */
  private static final int DEFAULT_ROLLOUT_LOOKAHEAD = 7;

  /**
   * Mirrored into every ActionInstances by setActionInstThreshold and setActionInstMaxCacheSize;
   * the constructor only stores these values.
   */
  private static final int DEFAULT_ACTIONINST_THRESHOLD = 2000;
  private static final int DEFAULT_ACTIONINST_MAXCACHESIZE = 1000;

  /**
   * When true and the root's value for self is still 0, changeRootNode keeps the current root, so
   * the first step is planned again.
   */
  private static final boolean DEFAULT_REPEATED_FIRST_STEP = false;

  private static final Logger logger = Logger.getLogger(MCP.class.getName());

  /**
   * Levels are compared with >=: MINIMAL prints each selected action, and NORMAL adds the action
   * count and the first-step warning; no check in this class tests DEBUG itself.
   */
  private static final int VERBOSITY_ZERO = 0;
  private static final int VERBOSITY_MINIMAL = 1;
  private static final int VERBOSITY_NORMAL = 2;
  private static final int VERBOSITY_DEBUG = 3;


  //-----------------------------------------------------------------------------------------------
  // Static fields
  //-----------------------------------------------------------------------------------------------
  private static final Timer timer = new Timer();

  /**
   * Static, so every MCP instance shares it; it is reset at the start of each searched step and
   * read for the log line that reports elapsed milliseconds.
   */
  private static final ElapsedTimer planStepTimer = new ElapsedTimer();
  
  
  //-----------------------------------------------------------------------------------------------
  // Non-static fields
  //-----------------------------------------------------------------------------------------------
  private int planning_steps_made = 0;

  /**
   * Period of the step counter: start() keeps planning_steps_made in 1..10,000, so after step
   * 10,000 it wraps to 1 and the first-step rules apply again.
   */
  private final int MAX_PLANNING_STEPS_PER_PERIOD = 10_000;


  /**
   * Created per executed action only when listeners exist; the same object goes to
   * executionStarted and executionEnded.
   */
  private ActionEvent action_event;
  
  /**
   * Created for each searched step; its start and end times are set only when listeners are
   * registered.
   */
  private DurativeEvent durative_event;


  private final Set<IExecutionListener> executionListeners = new HashSet<>();

  /**
   * Makes goalReached fire once per run; start, restart and reset clear it.
   */
  private boolean notified_listeners_about_goal = false;

  /**
   * Filled by the executor during execute, then merged into the next root by changeRootNode;
   * cleared before every step.
   */
  private final List<Literal> observations = new ArrayList<>();

  
  /**
   * Starts at DEBUG, so the constructor prints the action count before any setter can lower the
   * level.
   */
  private int verbosity = VERBOSITY_DEBUG;
  
  
  private Domain domain;
  
  private Problem problem;
  
  
  /**
   * Controls grounding. Null or "00" gives one action set keyed by null, and "10" one set keyed by
   * self. Any other value gives one set per agent, combined into joint actions. In mode "11" only
   * self's part of a joint action is executed.
   */
  private String mapMode;
  
  private PDDLObject self;
  /**
   * Recomputed each step; true when no hard constraint instance has a positive is-violated value.
   */
  private boolean allHardConGdInstancesTrue;
  
  
  /**
   * Grounded actions per agent, with the key null in the single-set modes. The field is final, so
   * restart and reset clear and refill this map rather than replacing it.
   */
  private final Map<PDDLObject,ActionInstances> agentActionInstances;

  public IActions allActions;

  public int allActionsSize;

  /**
   * String of the first action in allActions, or of self's first action in mode "11"; a step whose
   * chosen action equals it sends nothing to the executor.
   */
  private String noOp;

  /**
   * Smallest prime greater than allActionsSize that is 3 mod 4; it is recomputed after every
   * grounding.
   */
  private int prime;


  // Set from other threads (the timer, the executor), so each write is seen by the planning loop.
  private volatile boolean planningInterrupt;

  /**
   * Set by restart; start() regrounds the actions and rebuilds the tree on its next outer pass,
   * then clears it.
   */
  private volatile boolean planningRestart;

  /**
   * Checked only between steps, so stop() lets the current search and execution finish first.
   */
  private volatile boolean planningStop;


  private int maxIterations;

  private int initIterations;
  
  /**
   * Counts down as the first step widens initIterations; restart and reset leave both of these
   * values as they are.
   */
  private int incInitIterationsCounter;
  

  private long interruptTimeout;
  
  
  /**
   * Set by the constructor from the planning graph when one is built, otherwise left at the
   * default of 7.
   */
  private int rolloutLookahead;

  
  private int actionInstThreshold;
  private int actionInstMaxCacheSize;
  
  
  private boolean repeatedFirstStep;


  /**
   * Receives each chosen action; when it is not in sync mode, searching continues for as long as
   * it reports an ongoing execution.
   */
  private IExecutor executor;


  /**
   * Tracks the world state as reported by the {@code executor}
   */
  private ConsistentLiteralSet current_world_state;


  /**
   * Initialised once at startup time; never modified afterwards
   */
  private final PGraph pg;
  
  /**
   * Initialised once at startup time; never modified afterwards
   */
  private final int pgSize;


  /**
   * The MCTS tree (will be recreated at runtime only when domain or problem definitions change).
   * It always maintains the most recent world state as its root.
   */
  private TreeNode current_planner_state;
  
  
  /**
   * Initialised once at startup time; never modified afterwards; value is {@code true} if the
   * domain includes the {@code :constraints} requirement and {@code false} if not
   */
  public final boolean constraints;
  
  /**
   * Initialised once at startup time; never modified afterwards; value is {@code true} if the
   * domain includes the {@code :preferences} requirement and {@code false} if not
   */
  public final boolean preferences;
  
  /**
   * Initialised iff {@code preferences == true}; never modified afterwards
   */
  public final FunctionInstance anonymousIsViolatedFunctionInstance;
  
  /**
   * Initialised iff {@code preferences == true}; never modified afterwards
   */
  public final boolean anonymousPreferences;
  
  
  //-----------------------------------------------------------------------------------------------
  // Constructors
  //-----------------------------------------------------------------------------------------------
  public MCP(Domain dom, Problem prb, IExecutor executor, String mapMode, PDDLObject self) throws IllDefinedProblemException {
    super();
    // Both definitions are required; the executor must also be non-null, because setPlanner is
    // called on it below.
    if(dom==null || prb==null) throw new IllegalArgumentException("null domain/problem");
    this.domain = dom;
    this.problem = prb;
    this.mapMode = mapMode;
    this.self = self;
    // Capacity 1 for the single-set modes, otherwise one slot per agent.
    if(mapMode==null || mapMode.equals("00") || mapMode.equals("10")) agentActionInstances = new HashMap<>(1);
    else agentActionInstances = new HashMap<>(problem.getAgents().size());
    try {
      // Grounds actions in the same three ways as restart and reset; each ActionInstances is built
      // for one agent, or for null.
      if(mapMode==null || mapMode.equals("00")) this.agentActionInstances.put(null, new ActionInstances(dom, prb, null));
      else if(mapMode.equals("10")) this.agentActionInstances.put(self, new ActionInstances(dom, prb, self));
      else
        for(PDDLObject agent : problem.getAgents())
          this.agentActionInstances.put(agent, new ActionInstances(dom, prb, agent));
    } catch (IllDefinedProblemException e) {
      // The failure is reported and rethrown, so no MCP is created.
      System.err.println("Badly defined problem: " + e);
      throw e;
    }
    // In the per-agent modes, allActions is the set of joint combinations over every agent's
    // ActionInstances.
    if(mapMode==null || mapMode.equals("00")) this.allActions = this.agentActionInstances.get(null);
    else if(mapMode.equals("10")) this.allActions = this.agentActionInstances.get(self);
    else this.allActions = new ActionInstanceCombinations(this.agentActionInstances);
    this.allActionsSize = allActions.size();
    if(verbosity >= VERBOSITY_NORMAL) {
      System.out.println("\n----------------------------------");
      System.out.print("NUMBER OF PLANNING ACTIONS = "+allActionsSize);
      System.out.println("\n----------------------------------\n");
    }
    // Requires at least one grounded action, since get(0) supplies the no-op string.
    if(mapMode!=null && mapMode.equals("11")) this.noOp = this.agentActionInstances.get(self).get(0).toString();
    else this.noOp = this.allActions.get(0).toString();
    // Choose the prime modulus for the quadratic residues algorithm:
    // the smallest prime > allActionsSize with prime = 3 (mod 4), i.e.
    // a prime in {3,7,11,19,23,31,43,47,59,67,71,79,83,103,107,...}
    this.prime = this.allActionsSize;
    // nextProbablePrime returns a prime strictly greater than its input, so for 10 actions this
    // gives 11 (11 mod 4 = 3), and for 12 actions it tries 13 and 17 before stopping at 19.
    do {
      this.prime = BigInteger.valueOf(this.prime).nextProbablePrime().intValue();
    } while (this.prime % 4 != 3);
    this.planningInterrupt = false;
    this.planningRestart = false;
    this.planningStop = false;
    this.maxIterations = DEFAULT_MAX_ITERATIONS;
    this.initIterations = DEFAULT_INIT_ITERATIONS;
    this.incInitIterationsCounter = DEFAULT_INC_INIT_ITERATIONS;
    this.interruptTimeout = DEFAULT_TIMEOUT;
    this.rolloutLookahead = DEFAULT_ROLLOUT_LOOKAHEAD;
    this.actionInstThreshold = DEFAULT_ACTIONINST_THRESHOLD;
    this.actionInstMaxCacheSize = DEFAULT_ACTIONINST_MAXCACHESIZE;
    this.repeatedFirstStep = DEFAULT_REPEATED_FIRST_STEP;
    this.executor = executor;
    // Registers this planner with the executor before any planning starts.
    this.executor.setPlanner(this);
    // The root TreeNode below and the planning graph are both built from this start state.
    this.current_world_state = prb.getStartState();

    // If the PDDL domain involves only requirements that are supported by the planning graph...
    if(PGraph.supportedReqs.containsAll(dom.getRequirements())) {

      // Construct the Planning Graph ...
      logger.info("Building Planning Graph...");

      // Adaptive decision about the max number of PG levels (as a function of the number of ground actions)
      int pgMaxLevelNum;
      // Fewer graph levels for larger action sets; for example, 2,500 ground actions allow at most
      // 10 levels.
      if(allActions.size() < 1_000)
        pgMaxLevelNum = 40;
      else if(allActions.size() < 3_000)
        pgMaxLevelNum = 10;
      else if(allActions.size() < 10_000)
        pgMaxLevelNum = 7;
      else
        pgMaxLevelNum = 4;

      // Built once from the start state and the goal for a null agent; restart and reset leave pg
      // and pgSize unchanged.
      this.pg = Graphplan.buildPlanGraph(this.current_world_state, prb.getGoal(null), allActions, pgMaxLevelNum);

      // Annotate some basic graph characteristics on the MCP
      this.pgSize = pg.getLastLevel().getLevelNum();

      // The rollout depth then becomes the graph depth, raised to at least 20, 30 or 40 for larger
      // action sets; for example, 5,000 actions and a 6-level graph give 30.
      logger.info("Building Planning Graph complete...");

      // Adaptive decision about the rollout length parameter that should be used (as a function of the number of ground actions)
      if(allActions.size() < 1_000)
        setRolloutLookahead(this.pgSize);
      else if(allActions.size() < 3_000)
        setRolloutLookahead(Math.max(20, this.pgSize));
      else if(allActions.size() < 10_000)
        setRolloutLookahead(Math.max(30, this.pgSize));
      else
        setRolloutLookahead(Math.max(40, this.pgSize));

    } else {
      // Without a graph, pg is null and pgSize is 0, and the rollout depth stays at its default.
      this.pg = null;
      this.pgSize = 0;
    }

    // Root of the search tree: no parent, no generating action, depth 0 and no accumulated
    // preference value.
    this.current_planner_state = new TreeNode(null, this.current_world_state, null, this, 0, null);
    
    // Initialise the constraints and preferences information
    this.constraints = domain.getRequirements().contains(":constraints");
    
    if(domain.getRequirements().contains(":preferences")) {
      this.preferences = true;
      // Reads the object named _anonymous from the problem and pairs it with the domain's
      // is-violated function.
      PDDLObject anonymousObj = this.problem.getObject("_anonymous");
      this.anonymousIsViolatedFunctionInstance =
          new FunctionInstance(this.domain.getFunctionByName("is-violated"), Arrays.asList(new IObjectExpr[]{anonymousObj}));
      // True only when the start state holds a value for is-violated(_anonymous).
      this.anonymousPreferences =
          this.current_world_state.getFunctionValue(this.anonymousIsViolatedFunctionInstance) != null;
    }
    else {
      this.preferences = false;
      this.anonymousIsViolatedFunctionInstance = null;
      this.anonymousPreferences = false;
    }
    
  }


  /**
   * Uses a null map mode and a null self, which means one action set keyed by null.
   */
  public MCP(Domain dom, Problem prb, IExecutor executor) throws IllDefinedProblemException {
    this(dom, prb, executor, null, null);
  }


  //-----------------------------------------------------------------------------------------------
  //Methods: Getters & Setters
  //-----------------------------------------------------------------------------------------------
  @Override
  public final Domain getDomain() {
    return this.domain;
  }

  @Override
  public final Problem getProblem() {
    return this.problem;
  }
  
  
  public PDDLObject getSelf() {
    return self;
  }
  
  
  public String getMapMode() {
    return mapMode;
  }
  
  
  @Override
  public final ActionInstances getAgentActionInstances(PDDLObject agent) {
    // The key is null in the single-set modes, self in mode "10" and each agent otherwise; any
    // other key yields null.
    return this.agentActionInstances.get(agent);
  }
  
  
  public final IActions getAllActions() {
    return allActions;
  }


  public final int getAllActionsSize() {
    return allActionsSize;
  }


  public final int getP() {
    return prime;
  }


  private final boolean isPlanningInterrupt() {
    return this.planningInterrupt;
  }


  private final void setPlanningInterrupt(boolean value) {
    this.planningInterrupt = value;
  }


  private final boolean isPlanningRestart() {
    return this.planningRestart;
  }


  private final void setPlanningRestart(boolean value) {
    this.planningRestart = value;
  }


  public final boolean isPlanningStop() {
    return this.planningStop;
  }


  private final void setPlanningStop(boolean value) {
      this.planningStop = value;
  }


  public final int getMaxIterations() {
    return this.maxIterations;
  }

  
  public final void setMaxIterations(int maxIterations) {
    this.maxIterations = maxIterations;
  }


  public int getInitIterations() {
    return initIterations;
  }


  public void setInitIterations(int initIterations) {
    this.initIterations = initIterations;
  }
  
  
  public int getIncInitIterationsCounter() {
    return incInitIterationsCounter;
  }


  public void setIncInitIterationsCounter(int incInitIterationsCounter) {
    this.incInitIterationsCounter = incInitIterationsCounter;
  }


  @Override
  public final long getInterruptTimeout() {
    return this.interruptTimeout;
  }


  @Override
  public final void setInterruptTimeout(long value) {
    this.interruptTimeout = value;
  }


  public int getRolloutLookahead() {
    return this.rolloutLookahead;
  }


  public void setRolloutLookahead(int value) {
    this.rolloutLookahead = value;
  }


  public int getActionInstThreshold() {
    return actionInstThreshold;
  }


  /**
   * Pushes the new threshold into every grounded action set currently in the map; exceptions from
   * an ActionInstances propagate.
   */
  public void setActionInstThreshold(int newActionInstThreshold) throws IllDefinedProblemException {
    this.actionInstThreshold = newActionInstThreshold;
    for(ActionInstances ai : this.agentActionInstances.values())
      ai.setActualThreshold(newActionInstThreshold);
  }


  public int getActionInstMaxCacheSize() {
    return actionInstMaxCacheSize;
  }
  
  
  public void setActionInstMaxCacheSize(int newActionInstMaxCacheSize) {
    this.actionInstMaxCacheSize = newActionInstMaxCacheSize;
    for(ActionInstances ai : agentActionInstances.values())
      ai.setActualMaxCacheSize(newActionInstMaxCacheSize);
  }
  
  
  public boolean isRepeatedFirstStep() {
    return repeatedFirstStep;
  }


  public void setRepeatedFirstStep(boolean repeatedFirstStep) {
    this.repeatedFirstStep = repeatedFirstStep;
  }


  public int getVerbosity() {
    return this.verbosity;
  }


  public void setVerbosityToZero() {
    this.verbosity = VERBOSITY_ZERO;
  }


  public void setVerbosityToMinimal() {
    this.verbosity = VERBOSITY_MINIMAL;
  }


  public void setVerbosityToNormal() {
    this.verbosity = VERBOSITY_NORMAL;
  }


  public void setVerbosityToDebug() {
    this.verbosity = VERBOSITY_DEBUG;
  }


  public final IExecutor getExecutor() {
    return this.executor;
  }


  /**
   * Only replaces the reference; unlike the constructor, it does not call setPlanner on the new
   * executor.
   */
  public final void resetExecutor(IExecutor executor) {
    this.executor = executor;
  }


  @Override
  public final ConsistentLiteralSet getCurrent_world_state() {
    return this.current_world_state;
  }


  /**
   * The next planning step overwrites this with the root's state.
   */
  public final void setCurrent_world_state(ConsistentLiteralSet newCurrentWorldState) {
    this.current_world_state = newCurrentWorldState;
  }

  
  public final TreeNode getCurrent_planner_state() {
    return this.current_planner_state;
  }
  
  
  public PGraph getPg() {
    return pg;
  }


  public int getPgSize() {
    return pgSize;
  }


  /**
   * Listeners are kept in a HashSet, so callback order is unspecified and a listener added twice
   * is called once.
   */
  public final void addExecutionListener(IExecutionListener executionListener) {
    this.executionListeners.add(executionListener);
  }


  public final void removeExecutionListener(IExecutionListener executionListener) {
    this.executionListeners.remove(executionListener);
  }

  
  
  
  //-----------------------------------------------------------------------------------------------
  // Methods: Planning
  //-----------------------------------------------------------------------------------------------
  @Override
  public final void start() {

    // Clears a previous stop so that start can run again; the loop then runs in the calling thread
    // until stop() is called.
    if(this.isPlanningStop()) this.setPlanningStop(false);
    if(notified_listeners_about_goal) notified_listeners_about_goal = false;
    
    while(!this.isPlanningStop()) {

      IAction action = null;

      // A pending restart regrounds actions for the new domain and problem and rebuilds the tree
      // from the start state.
      if(this.isPlanningRestart()) {
        try {
          this.agentActionInstances.clear();
          if(mapMode==null || mapMode.equals("00")) this.agentActionInstances.put(null, new ActionInstances(this.domain, this.problem, null));
          else if(mapMode.equals("10")) this.agentActionInstances.put(self, new ActionInstances(this.domain, this.problem, self));
          else
            for(PDDLObject agent : this.problem.getAgents())
              this.agentActionInstances.put(agent, new ActionInstances(this.domain, this.problem, agent));
          if(mapMode==null || mapMode.equals("00")) this.allActions = this.agentActionInstances.get(null);
          else if(mapMode.equals("10")) this.allActions = this.agentActionInstances.get(self);
          else this.allActions = new ActionInstanceCombinations(this.agentActionInstances);
          this.allActionsSize = allActions.size();
          if(verbosity >= VERBOSITY_NORMAL) {
            System.out.println("\n----------------------------------");
            System.out.print("NUMBER OF PLANNING ACTIONS = "+allActionsSize);
            System.out.println("\n----------------------------------\n");
          }
        } catch (IllDefinedProblemException e) {
          System.err.println("Badly defined planning problem provided at restart: " + e);
          // Planning can't go on without its actions, so the failure ends it.
          throw new IllegalStateException(e);
        }
        if(mapMode!=null && mapMode.equals("11")) this.noOp = this.agentActionInstances.get(self).get(0).toString();
        else this.noOp = this.allActions.get(0).toString();
        // Same search as in the constructor: the next prime above the action count that is 3 mod
        // 4.
        prime = allActionsSize;
        do {
          prime = BigInteger.valueOf(prime).nextProbablePrime().intValue();
        } while (prime % 4 != 3);
        this.current_world_state = this.problem.getStartState();
        // action is still null here, so the new root has no generating action.
        this.current_planner_state = new TreeNode(null, this.current_world_state, action, this, 0, null);
        // Zero, so the next increment makes this step 1 and the first-step rules apply.
        this.planning_steps_made = 0;
        this.setPlanningRestart(false);
      }

      // Default until a step selects something else; it also appears in the error messages below.
      String actionToExecute = noOp;
      // Goal for self, fetched once per outer pass; a restart fetches it again for the new
      // problem.
      final IGoalDesc goal = this.getProblem().getGoal(self);

        // Each pass is one planning step; the loop ends on stop or restart.
        while(!this.isPlanningStop() && !this.isPlanningRestart()) {

          // Keeps the counter in 1..10,000: after 9 it becomes 10, and after 10,000 it becomes 0 +
          // 1 = 1.
          this.planning_steps_made = this.planning_steps_made % MAX_PLANNING_STEPS_PER_PERIOD + 1;

          // Counts tree iterations in this step and is reported in the log line.
          int j = 0;

          // The world state follows the root, which already includes any observations merged by
          // changeRootNode.
          this.current_world_state = this.current_planner_state.getState();

          try {

            // Stays the root when the goal is already met, so changeRootNode leaves the tree where
            // it is.
            TreeNode selectedNode = this.current_planner_state;

            // Check if all hard constraint goal instances are true in the current world state
            this.allHardConGdInstancesTrue = true;
            // With no hard constraints the flag stays true.
            for (IConstraintGoalDesc conGD : this.problem.getHardConGdInstances().values()) {
              // A positive is-violated value marks the constraint as broken and ends the scan.
              if (this.current_world_state.getFunctionValue(conGD.getIsViolatedFunctionInstance()).signum() == 1) {
                this.allHardConGdInstancesTrue = false;
                break;
              }
            }
            
            // If the real goal has already been reached:
            if(goal.evaluate(this.current_world_state) && this.allHardConGdInstancesTrue) {

              // notify any listeners ONLY once:
              if(!this.notified_listeners_about_goal) {
                // Listeners get one shared timestamp for the goal event.
                final FrameTime frame_time = new FrameTime();
                for(IExecutionListener el : this.executionListeners)
                  el.goalReached(frame_time);
                this.notified_listeners_about_goal = true;
              }

              actionToExecute = this.noOp; //action instance corresponding to no-op

              if(this.verbosity >= VERBOSITY_MINIMAL)
                System.out.println("[Planning step "+this.planning_steps_made+
                    "]\tSelected action = "+actionToExecute+
                    "\t[tValue("+self+")/nVisits = "+selectedNode.get_tValue(self)+"/"+selectedNode.get_nVisits()+"]"+
                    "\tGOAL REACHED...");

            }

            // Otherwise...
            else {

              // A fresh event is made each searched step, even without listeners.
              durative_event = new DurativeEvent();

              if(!this.executionListeners.isEmpty()) {
                durative_event.set_start_time(new FrameTime());
                for(IExecutionListener el : this.executionListeners)
                  el.thinkingStarted(durative_event);
              }

              // Schedules a timer task that interrupts planning after the interrupt timeout
              timer.schedule(new TimerTask() {
                @Override
                public void run() {
                  // Runs on the timer thread; the volatile flag makes the write visible to the
                  // planning loop.
                  MCP.this.interrupt();
                  // Cancels only this task; the shared timer keeps running for later steps.
                  this.cancel();
                }
              }, this.interruptTimeout);

              // Elapsed time is measured from here, after scheduling, for the log line.
              this.planStepTimer.reset();

              // Consume any pending interrupt request before starting this planning cycle
              if(this.isPlanningInterrupt())
                this.setPlanningInterrupt(false);

              // Run MCTS iterations: at least initIterations in the first planning step, otherwise up to
              // maxIterations until interrupted, and for as long as an asynchronous execution is ongoing
              while(
                  (this.planning_steps_made == 1 && j < this.initIterations) ||
                  (j < this.maxIterations && !this.planningInterrupt) ||
                  (!this.executor.isSyncMode() && this.executor.isOngoing_execution())) {

                // Each call runs one search iteration on the root. j stops the loop at
                // maxIterations, unless the first-step clause or an ongoing asynchronous execution
                // keeps it going.
                this.current_planner_state.iterate();
                j++;

                // If no solution can be seen from the initial state yet, widen the initial search a limited number of times
                if(this.planning_steps_made == 1 && j == this.initIterations &&
                    this.current_planner_state.get_tValue(this.self) == 0.0) {
                  // With the defaults, a root still at value 0 after 100 iterations gets a limit
                  // of 120, then 140, up to 300. After ten widenings the warning is printed once j
                  // reaches the limit, and the loop carries on under its other clauses.
                  if(incInitIterationsCounter>0) {
                    initIterations += 20;
                    incInitIterationsCounter--;
                    continue;
                  }
                  else if(this.verbosity >= VERBOSITY_NORMAL) {
                    System.out.println("WARNING: Solution cannot be seen from the initial state yet (i.e. the 1st planning step is uncertain) - moving on...");
                  }
                }

              }

              // Selects the best child node of the current state and gets its action in order to perform it:
              selectedNode = this.current_planner_state.selectMax();

              // selectMax gives null when the root has no child to choose.
              if(selectedNode != null) {

                // In mode "11" the selected action is a joint ActionInstanceCombination, and only
                // self's part is executed.
                if(this.mapMode!=null && this.mapMode.equals("11"))
                  action = ((ActionInstanceCombination)selectedNode.getGenAction()).getAgentsActionInstance(self);
                else action = selectedNode.getGenAction();

              }
              // If NO child existed and was selected...
              else {

                // Keeping the root means changeRootNode either stays on the current node or
                // rebuilds it with observations.
                selectedNode = this.current_planner_state;

                // Outside mode "11" this is the same action noOp was built from, so its string
                // matches noOp and nothing is sent to the executor.
                if(this.mapMode!=null && this.mapMode.equals("11"))
                  action = ((ActionInstanceCombination)allActions.get(0)).getAgentsActionInstance(self);
                else action = this.allActions.get(0);

              }
              
              if(!this.executionListeners.isEmpty()) {
                this.durative_event.set_end_time(new FrameTime());
                for(IExecutionListener el : this.executionListeners)
                  el.thinkingEnded(this.durative_event);
              }
              if(this.verbosity >= VERBOSITY_MINIMAL)
                System.out.println("[Planning step "+this.planning_steps_made+
                    "]\tSelected action = "+action+
                    "\t[tValue("+self+")/nVisits = "+selectedNode.get_tValue(self)+
                    "/"+selectedNode.get_nVisits()+"]"+
                    "\tgenerated after "+j+" iterations and "+
                    this.planStepTimer.elapsed()+" milliseconds...");
              // Comparing this string with noOp below decides whether the executor is called.
              actionToExecute = action.toString();
            }
            
            // Clearing first keeps observations from an earlier step out of this step's root
            // update.
            this.observations.clear();

            if(!actionToExecute.equals(this.noOp)) {
              if(!this.executionListeners.isEmpty()) {
                this.action_event = new ActionEvent();
                this.action_event.set_start_time(new FrameTime());
                for(IExecutionListener el : this.executionListeners)
                  el.executionStarted(this.action_event);
              }
              // The label uses the step number minus one, so step 3 sends "2:" followed by the
              // action string; the executor may add literals to observations.
              this.executor.execute(this.planning_steps_made -1 + ":" + actionToExecute, this.observations);
              if(!this.executionListeners.isEmpty()) {
                this.action_event.set_end_time(new FrameTime());
                for(IExecutionListener el : this.executionListeners)
                  el.executionEnded(this.action_event);
              }
            }

            // Must follow execution, because the new root depends on the observations just
            // reported.
            this.current_planner_state =
                this.changeRootNode(this.current_planner_state, selectedNode);
            
            // Listeners receive the new root's state, which already includes any merged
            // observations.
            if(!this.executionListeners.isEmpty()) {
              final FrameTime fTime = new FrameTime();
              for(IExecutionListener el : this.executionListeners)
                el.beliefsUpdated(fTime, this.current_planner_state.getState());
            }

          } // end try
          catch(OutOfMemoryError e) {
            // Running out of memory ends planning after the current step, instead of retrying.
            System.err.println("MCP unfortunately ran OUT OF MEMORY (!!!) during the execution of " +
                "PDDL planning-level action " + actionToExecute + ". STOPPING (gracefully)... :-(");
            this.setPlanningStop(true);
          }
          catch(Throwable e) {
            // Any other failure is printed and the loop moves on to the next step.
            System.err.println("Error during the execution of PDDL planning-level action " +
                actionToExecute + ":");
            e.printStackTrace();
          }

        }

    }

  }


  /**
   * Returns the root for the next step: the selected node, a new node built from its state plus
   * observations, or the old root when the first step is to be repeated.
   */
  private TreeNode changeRootNode(TreeNode root, TreeNode selectedNode) {

    // Move the root forward unless the first step is to be repeated (no solution seen from the root yet)
    if(root.get_tValue(self) > 0.0 || !this.repeatedFirstStep) {

      TreeNode newRoot;

      // Observations are written into the selected node's state object, which the new node then
      // wraps.
      final ConsistentLiteralSet newState = selectedNode.getState();

      // If additional visible environment changes have been reported by the executor...
      if(!this.observations.isEmpty() && !newState.getLiterals().containsAll(this.observations)) {

        for(Literal o : this.observations) {
          newState.addOrReplaceLiteral(o);
        }

        // The new node sits under the old root at depth + 1 and carries the old root's accumulated
        // preference violation value.
        newRoot = new TreeNode(root, newState, selectedNode.getGenAction(),
            this, root.getDepth()+1, root.getPrefGDInstancesAccumulatedIsViolatedValue());

      } else {

        // Otherwise the selected node already holds the expected state
        newRoot = selectedNode;

      }

      // Actually adopt the new root node:
      root = newRoot;
    } else {
      // Step 1 becomes 0 here, and the next increment makes it 1 again, so the first-step
      // iteration rules run once more.
      --this.planning_steps_made; //bypass the increment at the beginning of the main loop
    }

    return root;
  }


  @Override
  public final void interrupt() {
    // Only sets the flag; the iteration loop ends at its next condition check, unless the
    // first-step or ongoing-execution clauses still hold.
    this.setPlanningInterrupt(true);
  }


  @Override
  public final void restart(Domain dom, Problem prb) {
    if(dom==null || prb==null) throw new IllegalArgumentException("null domain/problem");
    // Resets the map mode and self to null.
    this.restart(dom, prb, null, null);
  }
  
  
  public final void restart(Domain dom, Problem prb, String mapMode, PDDLObject self) {
    if(dom==null || prb==null) throw new IllegalArgumentException("null domain/problem");
    this.domain = dom;
    this.problem = prb;
    this.mapMode = mapMode;
    this.self = self;
    // Takes effect when start's inner loop next tests the flag, after the current step; the
    // regrounding happens on the planning thread.
    this.setPlanningRestart(true);
    if(this.notified_listeners_about_goal) notified_listeners_about_goal = false;
  }


  @Override
  public final void reset(Domain dom, Problem prb) {
    if(dom==null || prb==null) throw new IllegalArgumentException("null domain/problem");
    // Resets the map mode and self to null.
    this.reset(dom, prb, null, null);
  }
  
  
  /**
   * Unlike restart, this regrounds immediately and clears all three flags, including a pending
   * stop.
   */
  public final void reset(Domain dom, Problem prb, String mapMode, PDDLObject self) {
    if(dom==null || prb==null) throw new IllegalArgumentException("null domain/problem");
    this.domain = dom;
    this.problem = prb;
    this.mapMode = mapMode;
    this.self = self;
    try {
      this.agentActionInstances.clear();
      if(mapMode==null || mapMode.equals("00")) this.agentActionInstances.put(null, new ActionInstances(dom, prb, null));
      else if(mapMode.equals("10")) this.agentActionInstances.put(self, new ActionInstances(dom, prb, self));
      else
        for(PDDLObject agent : this.problem.getAgents())
          this.agentActionInstances.put(agent, new ActionInstances(dom, prb, agent));
      if(mapMode==null || mapMode.equals("00")) this.allActions = this.agentActionInstances.get(null);
      else if(mapMode.equals("10")) this.allActions = this.agentActionInstances.get(self);
      else this.allActions = new ActionInstanceCombinations(this.agentActionInstances);
      this.allActionsSize = allActions.size();
      if(verbosity >= VERBOSITY_NORMAL) {
        System.out.println("\n----------------------------------");
        System.out.print("NUMBER OF PLANNING ACTIONS = "+allActionsSize);
        System.out.println("\n----------------------------------\n");
      }
    } catch (IllDefinedProblemException e) {
      System.err.println("Badly defined planning problem provided at reset: " + e);
      e.printStackTrace();
    }
    if(mapMode!=null && mapMode.equals("11")) this.noOp = this.agentActionInstances.get(self).get(0).toString();
    else this.noOp = this.allActions.get(0).toString();
    // Same prime search as in the constructor, using the new action count.
    this.prime = allActionsSize;
    do {
      this.prime = BigInteger.valueOf(this.prime).nextProbablePrime().intValue();
    } while (this.prime % 4 != 3);
    this.planningInterrupt = false;
    this.planningRestart = false;
    this.planningStop = false;
    this.current_world_state = prb.getStartState();
    this.current_planner_state = new TreeNode(null, this.current_world_state, null, this, 0, null);
    // Zero, so the next step run by start counts as step 1.
    this.planning_steps_made = 0;
    if(this.notified_listeners_about_goal) notified_listeners_about_goal = false;
  }


  @Override
  public final void stop() {
    // start() finishes its current step before it returns.
    this.setPlanningStop(true);
  }


  /**
   * Cancels the Timer shared by every MCP instance; a cancelled java.util.Timer accepts no further
   * tasks.
   */
  public static final void terminateTimer() {
    timer.cancel();
  }
  

  /**
   * Static scratch values shared by every call to qr.
   */
  private static BigInteger bigMin, bigProduct, bigX, bigResult, bigModulus;

  /**
   * Computes the quadratic residue of a candidate number (x) modulo a prime
   * modulus (p), negated when x lies in the upper half of [0, p).
   * 
   * @param  x  the number whose quadratic residue is requested
   * @param  p  the prime modulus of the operation
   * 
   * @return (min(x, p-x) * x) mod p
   */
  public static final int qr(int x, int p) {
    // For p = 7: x = 3 gives min 3, then 3 × 3 = 9 and 9 mod 7 = 2; x = 5 gives min 7 − 5 = 2,
    // then 2 × 5 = 10 and 10 mod 7 = 3.
    if(x*2<p) bigMin = BigInteger.valueOf(x);
    else bigMin = BigInteger.valueOf(p-x);
    bigX = BigInteger.valueOf(x);
    bigProduct = bigMin.multiply(bigX);
    bigModulus = BigInteger.valueOf(p);
    bigResult = bigProduct.mod(bigModulus);
    // mod returns a value in [0, p), so the result fits an int.
    return bigResult.intValue();
  }
  
  
  /**
   * Runs one search iteration of a given node on its own thread while holding that node's monitor.
   */
  class IterationThread extends Thread {
    private Thread thread;
    private String threadName;
    TreeNode current_planner_state;

    IterationThread(String name, TreeNode current_planner_state) {
        threadName = name;
        this.current_planner_state = current_planner_state;
    }

    @Override
    public void run() {
        // Code that synchronizes on the same node cannot iterate it at the same time.
        synchronized(current_planner_state) {
          try {
            current_planner_state.iterate();
          } catch (InconsistentLiteralException e) {
            e.printStackTrace();
          } catch (IllDefinedProblemException e) {
            e.printStackTrace();
          }
        }
    }

    @Override
    public void start() {
        // Starts at most one worker Thread, which runs this object as its Runnable; the override
        // means this Thread object itself is never started.
        if (thread == null) {
            thread = new Thread (this, threadName);
            thread.start ();
        }
    }
  }
  
  
}
