/*
 * Connects a Unity scene to dialogue, speech and per-NPC planning. On creation it parses one PDDL
 * domain and, for each NPC name, a problem file into a GiAR reasoner. It also builds the two
 * scripted dialogues through ProcessInterview and prepares text-to-speech and speech recognition.
 * Unity calls addPercept, requestFirstSentence, talkToNPC, requestSR and loginWithIdToken, and
 * replies go back through UnityPlayer.UnitySendMessage while also being spoken aloud. Percepts
 * pass from addPercept to the subscribed listener, which fills the per-NPC queues and, for an
 * unnamed percept, starts every reasoner on the shared thread pool. Dialogue progress lives in the
 * chapter, state and secondidx fields, so a first-sentence request of a type must come before
 * talkToNPC calls of that type.
 */
package com.dalvelor.giar.lite.futurable;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import com.dalvelor.futurable.chat.AICoREConnection;
import com.dalvelor.futurable.chat.UserInfo;
import com.dalvelor.futurable.interview.ConversationSet;
import com.dalvelor.futurable.interview.ProcessInterview;
import com.dalvelor.futurable.interview.ProcessResult;
import com.dalvelor.planner.pddl.Domain;
import com.dalvelor.planner.pddl.parser.ANTLRDomainBuilder;
import com.dalvelor.planner.util.Pair;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends UnityPlayerActivity {
    
    public static final boolean DISPLAY_PERCEPTS_IN_LOGCAT = false;
    public static final boolean DISPLAY_ACTIONS_IN_LOGCAT = false;
    
    private static final String DOMAIN_PDDL = "domain.pddl";
    
    /**
     * Names keep their case here, but every map key derived from them is lower-cased with
     * Locale.US, so any lookup must lower-case the same way.
     */
    private static final HashSet<String> NPC_NAMES = new HashSet<String>( Arrays.asList( new String[] { "John", "Gordon", "Irene", "Worker1", "Worker2" } ) );
    /**
     * One pool thread per NPC name, so the reasoners started from the percept listener can all run
     * at once; the five distinct names give five threads.
     */
    private static final int NPC_THREAD_POOL_CAPACITY = NPC_NAMES.size();
    private static final ExecutorService NPC_THREAD_POOL = Executors.newFixedThreadPool(MainActivity.NPC_THREAD_POOL_CAPACITY);
    /**
     * Each NPC queue holds at most seven percepts; the listener's put blocks its caller while that
     * NPC's queue is full.
     */
    private static final int NPC_PERCEPT_QUEUE_CAPACITY = 7;
    /**
     * Filled in onCreate under lower-cased names; each runnable looks up and starts the matching
     * reasoner when it runs.
     */
    private static final ConcurrentHashMap<String, Runnable> NPC_RUNNABLES = new ConcurrentHashMap<String, Runnable>( NPC_NAMES.size() );
    /**
     * Request code that onActivityResult checks to recognise the result of the recognizer activity
     * launched by requestSR.
     */
    private static final int SPEECH_INTENT = 1;
    
    /**
     * Built at class load with one bounded queue per NPC, keyed by lower-cased name, so the key
     * set is fixed before any percept arrives and the listener can route by key.
     */
    public static final ConcurrentHashMap<String, ArrayBlockingQueue<String>> NPC_PERCEPT_QUEUES = new ConcurrentHashMap<String, ArrayBlockingQueue<String>>() {{
        for (String npcID : MainActivity.NPC_NAMES) {
            this.put(npcID.toLowerCase(Locale.US), new ArrayBlockingQueue<String>(MainActivity.NPC_PERCEPT_QUEUE_CAPACITY));
        }
    }};
    
    /**
     * Filled in onCreate; an exception while loading stops the loop, so that NPC and any not yet
     * visited get no entry.
     */
    public static final ConcurrentHashMap<String, GiAR> NPC_REASONERS = new ConcurrentHashMap<String, GiAR>( NPC_NAMES.size() );
    
    /**
     * Backed by a concurrent map so the iteration in addPercept tolerates listeners being added or
     * removed during it.
     */
    private final Set<FuturablePerceptListener> subscribedPerceptListeners = Collections.newSetFromMap(new ConcurrentHashMap<FuturablePerceptListener, Boolean>());
    
    /**
     * Eighteen fixed coordinate pairs; copy-on-write, so readers iterate over a snapshot without
     * locking.
     */
    public static final CopyOnWriteArrayList<Pair<Double, Double>> FARM_POIS = new CopyOnWriteArrayList<Pair<Double, Double>>() {
        private static final long serialVersionUID = -6658151032723469737L;
        
        {
        this.add(new Pair<Double, Double>( -197.31, -112.3 ));
        this.add(new Pair<Double, Double>( -183.12, -98.1 ));
        this.add(new Pair<Double, Double>( -168.36, -98.1 ));
        this.add(new Pair<Double, Double>( -160.1, -98.1 ));
        this.add(new Pair<Double, Double>( -160.1, -89.36 ));
        this.add(new Pair<Double, Double>( -174.22, -89.36 ));
        this.add(new Pair<Double, Double>( -188.26, -89.36 ));
        this.add(new Pair<Double, Double>( -187.05, -79.01 ));
        this.add(new Pair<Double, Double>( -182.16, -72.67 ));
        this.add(new Pair<Double, Double>( -173.26, -62.96 ));
        this.add(new Pair<Double, Double>( -160.19, -62.96 ));
        this.add(new Pair<Double, Double>( -160.19, -51.17 ));
        this.add(new Pair<Double, Double>( -174.07, -51.17 ));
        this.add(new Pair<Double, Double>( -188.51, -51.17 ));
        this.add(new Pair<Double, Double>( -188.51, -66.01 ));
        this.add(new Pair<Double, Double>( -201.33, -79.01 ));
        this.add(new Pair<Double, Double>( -201.33, -89.36 ));
        this.add(new Pair<Double, Double>( -197.31, -98.1 ));
        }
    };
    
    /**
     * Both are recreated on each first-sentence request of types 1 to 3, which discards any
     * interview in progress.
     */
    private ProcessInterview pi;
    private ProcessResult pr;
    /**
     * Filled by preprocessScript: index 0 is the pre-interview script and index 1 the
     * post-interview one, and in each line item 0 is the speaker and item 1 the sentence.
     */
    private ArrayList<ArrayList<ArrayList<String>>> script;
    private ConversationSet cs;
    private TextToSpeech tts;
    private SpeechRecognizer sr;
    
    /**
     * Kept so the listener subscribed in onCreate can later be removed through stopListening.
     */
    private FuturableSubscriptionCallbackWrapper perceptListenerWrapper;
    
    /**
     * ac is created at login; convCore chooses server replies through ac over local ones, and id,
     * the user id up to its first '@', goes with every server call.
     */
    private AICoREConnection ac;
    private boolean convCore = false;
    private String id = "";
    
    private int chapter = 0; // 0: common, 1: first dialogue of chapter 1, 3: first dialogue of chapter 3
    /**
     * Index of the next script line, or a count of interview answers; 0 means no scripted dialogue
     * is running, and talkToNPC types 1 to 3 then send an empty name and text.
     */
    private int state = 0;
    /**
     * secondidx counts the result lines already sent after an interview ends; secondname keeps the
     * last interviewer's name so those lines are credited to that speaker.
     */
    private int secondidx = 0;
    private String secondname = new String();
    
    private Intent srIntent;
    
    /**
     * Unity object that receives the next recognition result; requestSR sets it.
     */
    private String srObjName = "";
    
    @Override
    // Creating and initializing the activity
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        
        try {
            InputStream is = getAssets().open(MainActivity.DOMAIN_PDDL);
            // Reads the whole asset into one buffer sized by available(), then decodes it with the
            // platform default charset.
            byte[] byteBuffer = new byte[is.available()];
            is.read(byteBuffer);
            is.close();
            
            String domainString = new String(byteBuffer);
            // The parsed domain is shared by every reasoner; only the problem text differs per
            // NPC.
            ANTLRDomainBuilder domBuilder = new ANTLRDomainBuilder(domainString);
            Domain domain = domBuilder.buildDomain();
            Log.i("GiAR", "[" + MainActivity.prettyPrintDate(new Date()) + "] Parsing PDDL domain complete...");
            
            // Each problem file is named p_ plus the lower-cased NPC name, so John loads
            // p_john.pddl.
            for (String npcName : MainActivity.NPC_NAMES) {
                is = getAssets().open("p_" + npcName.toLowerCase(Locale.US) + ".pddl");
                
                byteBuffer = new byte[is.available()];
                is.read(byteBuffer);
                is.close();
                
                String problemString = new String(byteBuffer);
                
                // The reasoner gets the name as written but is stored under the lower-cased key
                // the percept listener looks up.
                NPC_REASONERS.put(npcName.toLowerCase(Locale.US), new GiAR(npcName, "mcp", domain, problemString));
            }
        } catch (Exception e) {
            // Start-up carries on after a load failure, so dialogue and speech are still set up
            // even when some reasoners are missing.
            e.printStackTrace();
        }
        
        Log.e("Unity", "[" + MainActivity.prettyPrintDate(new Date()) + "] INITIALIZE");
        pi = new ProcessInterview(this);
        pr = new ProcessResult();
        script = new ArrayList<ArrayList<ArrayList<String>>>();
        cs = new ConversationSet();
        // Must follow the creation of pi, because it drives pi to produce both scripts.
        preprocessScript();
        
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The language can only be set once the engine reports its init status; on ERROR
                // it stays unset.
                if (status != TextToSpeech.ERROR) {
                    tts.setLanguage(Locale.ENGLISH);
                }
            }
        });
        
        sr = SpeechRecognizer.createSpeechRecognizer(this);
        srIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        srIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.US.toString());
        srIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, Locale.US.toString());
        srIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        srIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        
        sr.setRecognitionListener(new RecognitionListener()
        {
            @Override
            public void onReadyForSpeech(Bundle params)
            {
                Log.e("TEST", "READY FOR SPEECH");
            }
            @Override
            public void onBeginningOfSpeech()
            {
            }
            @Override
            public void onRmsChanged(float rmsdB)
            {
            }
            @Override
            public void onBufferReceived(byte[] buffer)
            {
            }
            @Override
            public void onEndOfSpeech()
            {
            }
            @Override
            public void onError(int error)
            {
                Log.e("TEST", "SPEECH ERROR");
            }
            @Override
            public void onResults(Bundle results)
            {
                
                Log.e("TEST", "== SPEECH RESULT ==");
                ArrayList<String> matches = results
                        .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                for (String s : matches)
                {
                    Log.e("TEST", s);
                }
                Log.e("TEST", "===================");
                // Only the first hypothesis is forwarded; srObjName is then cleared, so a later
                // result has no target until requestSR sets one again.
                UnityPlayer.UnitySendMessage(srObjName, "SendSRResult", matches.get(0));
                srObjName = "";
            }
            @Override
            public void onPartialResults(Bundle partialResults)
            {
            }
            @Override
            public void onEvent(int eventType, Bundle params)
            {
            }
        });
        
        for (final String npcID : MainActivity.NPC_NAMES) {
            // npcID is final so the anonymous Runnable can capture it; the reasoner is looked up
            // when the runnable runs, not when it is made.
            MainActivity.NPC_RUNNABLES.put(npcID.toLowerCase(Locale.US), new Runnable() {
                @Override
                public void run() {
                    MainActivity.NPC_REASONERS.get(npcID.toLowerCase(Locale.US)).start();
                }
            });
        }
        
        // Routing: a percept naming a known NPC goes only to that NPC's queue, and one with no
        // name is broadcast to every queue and also starts each reasoner. An empty json is
        // dropped, and a name matching no NPC is ignored.
        this.perceptListenerWrapper = this.subscribeEventListener( new FuturablePerceptListener() {
            public void onEvent( String gameObjectName, String json ) {
                try {
                    if ((json != null) && (!json.isEmpty())) {
                        if ((gameObjectName != null) && (!gameObjectName.isEmpty())) {
                            if (MainActivity.NPC_PERCEPT_QUEUES.containsKey(gameObjectName.toLowerCase(Locale.US))) {
                                MainActivity.NPC_PERCEPT_QUEUES.get(gameObjectName.toLowerCase(Locale.US)).put(json);
                            }
                        } else {
                            for (String npcID : ((AbstractMap<String, ArrayBlockingQueue<String>>) MainActivity.NPC_PERCEPT_QUEUES).keySet()) {
                                // For each NPC the percept is queued first, then processed as the
                                // initial percept by its executor, and only then is the reasoner
                                // run on the pool.
                                MainActivity.NPC_PERCEPT_QUEUES.get(npcID).put(json);
                                ((FuturableExecutor) MainActivity.NPC_REASONERS.get(npcID).getPlanner().getExecutor()).processInitialPercept();
                                // Every unnamed percept submits one more run per NPC to the pool.
                                MainActivity.NPC_THREAD_POOL.execute(MainActivity.NPC_RUNNABLES.get(npcID));
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // put can block and be interrupted; the interrupt is only logged, and the NPCs
                    // not yet reached in the loop miss this percept.
                    e.printStackTrace();
                }
            }
        } );
    }
    
    // Lets the user play offline or quit when the server connection fails
    public void showConErrorDialog() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle("Connection Failure");
        dlg.setMessage("Server connection is failed");
        dlg.setPositiveButton("Play Offline",
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                convCore = false;
                dialog.dismiss();
            }
        });
        dlg.setNegativeButton("End Game",
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
                dialog.dismiss();
            }
        });
        dlg.show();
    }
    
    public FuturableSubscriptionCallbackWrapper subscribeEventListener( final FuturablePerceptListener eListener ) {
        // The store is a set, so subscribing the same listener twice keeps one entry, and the
        // returned wrapper removes exactly that listener.
        this.subscribedPerceptListeners.add( eListener );
        return new FuturableSubscriptionCallbackWrapper() {
            public void stopListening() {
                MainActivity.this.subscribedPerceptListeners.remove( eListener );
            }
        };
    }
    
    public void addPercept( String gameObjectName, String json ) {
        Log.e("GiAR percept", "[" + prettyPrintDate(new Date()) + "] UNITY-->AI:\n" + "MainActivity.addPercept(" + gameObjectName + ", ...json...);" );
        // Delivery is synchronous on the caller's thread, so a full NPC queue blocks this call
        // until space frees up.
        for ( FuturablePerceptListener el : this.subscribedPerceptListeners ) {
            el.onEvent( gameObjectName, json );
        }
    }
    
    /**
     * type selects the opening: 0 greets through the server or with a local 'Hi.', 1 starts the
     * pre-interview script, 2 starts a new interview, 3 starts the post-interview script, and any
     * other value sends 'error'.
     */
    public void requestFirstSentence(String objname, String calledname, int type) {
        String name;
        String str = "";
        
        switch (type) {
            case 0: //AI
                name = calledname;
                if(convCore) {
                    try {
                        // A server exception is only logged and str stays empty, so an empty first
                        // sentence is sent.
                        str = ac.talk(id, objname, calledname, "hi");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    str = "Hi.";
                }
                break;
            case 1: //Human
                pi = new ProcessInterview(this);
                pr = new ProcessResult();
                
                chapter = 1;
                state = 1;
                
                name = "AIME";
                str = script.get(0).get(0).get(1);
                break;
            case 2: //AIName
                pi = new ProcessInterview(this);
                pr = new ProcessResult();
                
                // chapter is left as it is for the interview; state 1 only marks it as running so
                // talkToNPC will accept answers.
                state = 1;
                secondidx = 0;
                
                pi.setController("Alto");
                pi.initialize(pi.INT_STATUS_DURING_INTERVIEW);
                pi.process();
                
                // The question list holds the speaker at index 0 and the text at index 1; only the
                // text is used here, under a fixed speaker.
                ArrayList<String> qu = pi.getquestion();
                name = "Charles";
                str = qu.get(1);
                break;
            case 3:
                pi = new ProcessInterview(this);
                pr = new ProcessResult();
                
                chapter = 3;
                state = 1;
                
                // Unlike type 1, the speaker comes from the script line itself.
                name = script.get(1).get(0).get(0);
                str = script.get(1).get(0).get(1);
                break;
            default:
                name = "unknown";
                str = "error";
                break;
        }
        talkbackfirst(objname, name, str);
    }
    
    /**
     * type follows requestFirstSentence: 0 is free talk, 1 and 3 step through scripts, and 2 feeds
     * answers to the interview. Any other type, or type 0 with an empty str, gets 'Execuse me?'.
     */
    public void talkToNPC(String objname, String charname, String str, int type) {
        String name = "";
        String rtn = "";
        
        if(type == 0 && str.length() > 0) { // AI
            if(convCore) {
                name = charname;
                try {
                    rtn = ac.talk(id, objname, charname, str);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
            else {
                name = charname;
                // Offline replies come from the local conversation set; no match gets a fallback
                // sentence, and a match has its placeholders filled.
                rtn = cs.getAnswer(str);
                if(rtn.equals("")) {
                    rtn = "Sorry, I can't understand you.";
                }
                else {
                    rtn = fixSentence(objname, charname, rtn);
                }
            }
        }
        else if(type == 1) { //Human
            if(state == 0) {
            }
            else {
                name = script.get(0).get(state).get(0);
                rtn = script.get(0).get(state).get(1);
                state++;
                if(script.get(0).size() <= state) {
                    chapter = 0;
                    state = 0;
                }
            }
        }
        else if(type == 2) { //AIName
            if(state == 0) {
            }
            else {
                // Line breaks from Unity are stripped and the answer is trimmed before the
                // interview stores it.
                String temp = new String(str).replace("\r\n", "").trim();
                try {
                    pi.putanswer(temp);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                state++;
                
                ArrayList<String> q = pi.getquestion();
                // Once the interview returns 'end' or an empty text, each later call sends the
                // next result line under the last interviewer's name, and the reply is empty once
                // all are sent. The result is recomputed from pi on every such call.
                if(q.get(1).equals("end") || q.get(1).equals("")) {
                    ArrayList<String> result = pr.getResult(pr.process(pi));
                    int size = result.size();
                    if(secondidx < size){
                        name = secondname;
                        rtn = result.get(secondidx);
                        secondidx++;
                    }
                }
                else {
                    name = q.get(0);
                    secondname = name;
                    rtn = q.get(1);
                }
                
            }
        }
        else if(type == 3) { //Human
            if(state == 0) {
            }
            else {
                // Same stepping as type 1, over the post-interview script.
                name = script.get(1).get(state).get(0);
                rtn = script.get(1).get(state).get(1);
                state++;
                if(script.get(1).size() <= state) {
                    chapter = 0;
                    state = 0;
                }
            }
        }
        else {
            name = charname;
            rtn = "Execuse me?";
        }
        
        // Always reached, so an inactive dialogue still sends an empty name and text to Unity.
        talkback(objname, name, rtn);
    }
    
    /**
     * Speaks and displays a reply; both speech paths use QUEUE_FLUSH, which cuts off whatever is
     * still being spoken.
     */
    public void talkback(String objname, String name, String str) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ttsLollipop(str);
        } else {
            ttsUnder(str);
        }
        UnityPlayer.UnitySendMessage(objname, "SetUserName", name);
        UnityPlayer.UnitySendMessage(objname, "TalkBack", str);
    }
    
    public void talkbackfirst(String objectname, String name, String str) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ttsLollipop(str);
        } else {
            ttsUnder(str);
        }
        UnityPlayer.UnitySendMessage(objectname, "SetUserName", name);
        // Same as talkback except that the text goes to Unity's firstSentence method rather than
        // TalkBack.
        UnityPlayer.UnitySendMessage(objectname, "firstSentence", str);
    }
    
    /**
     * Runs the interview engine twice under the helper controller: process returns how many lines
     * follow, and the loop collects that many getquestion results. The before script has to be
     * added first and the after script second, because index 0 and index 1 are read with those
     * meanings.
     */
    public void preprocessScript() {
        
        //preScript
        pi.setController("helper");
        pi.initialize(pi.INT_STATUS_BEFORE_INTERVIEW);
        
        int i = 0;
        int size = pi.process();
        
        ArrayList<ArrayList<String>> temp = new ArrayList<ArrayList<String>>();
        for(i = 0; i < size; i++) {
            temp.add(pi.getquestion());
        }
        script.add(temp);
        
        //postScript
        pi.setController("helper");
        pi.initialize(pi.INT_STATUS_AFTER_INTERVIEW);
        
        size = pi.process();
        
        temp = new ArrayList<ArrayList<String>>();
        for(i = 0; i < size; i++) {
            temp.add(pi.getquestion());
        }
        script.add(temp);
    }
    
    public static final String prettyPrintDate(Date d) {
        // The zone's short name is wrapped in quotes as a literal so its letters are not read as
        // pattern codes; a new formatter per call avoids sharing SimpleDateFormat, which is not
        // designed for concurrent use.
        return new SimpleDateFormat("yyyyMMdd-HHmmss.SSS-'" + TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.US) + "'", Locale.US).format(d).toString();
    }
    
    /**
     * Fills placeholders: with opp Irene at 14:05, 'Hi [name], it is [time]' becomes 'Hi Irene, it
     * is 14:05', and [job] always becomes farmer; time uses the 24-hour HH:mm form.
     */
    public String fixSentence(String self, String opp, String str) {
        //sample [name], [job], [time]
        String s = str.replace("[name]", opp).replace("[job]", "farmer");
        
        long time = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("HH:mm",Locale.US);
        String time_str = format.format(new Date(time));
        
        return s.replace("[time]", time_str);
    }
    
    public void loginWithIdToken(String idToken) {
        // Each call replaces any earlier connection; an InterruptedException shows no dialog and
        // leaves convCore unchanged.
        ac = new AICoREConnection(this);
        
        Log.e("GiAR Login", "LOGIN WITH IDTOKEN");
        
        if(idToken != null && !idToken.equals("")) {
            Log.e("GiAR Login", "ID token received");
        }
        
        boolean success = false;
        
        try {
            UserInfo ui = ac.runLogin(idToken);
            if(ui != null) {
                Log.e("Network-USERINFO", ui.toString());
                // Keeps only the part before the first '@'; an id without '@' is kept whole.
                String[] tempids = ui.id.split("@");
                id = tempids[0];
                success = ac.runInit(ui);
                
                if(!success) {
                    showConErrorDialog();
                }
                else {
                    // Server conversation is enabled only after both login and init succeed. If the
                    // server can't be reached, convCore stays as it was and the dialog is shown.
                    convCore = true;
                }
            }
            else {
                showConErrorDialog();
            }
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        } catch (ExecutionException e1) {
            e1.printStackTrace();
            showConErrorDialog();
        }
    }
    
    public void setConvCore(boolean convcore) {
        // Lets the caller switch between server and local replies without going through login.
        convCore = convcore;
    }
    
    /**
     * Launches the system recognizer as an activity whose result returns in onActivityResult under
     * SPEECH_INTENT. srObjName is set first so the result reaches the object that asked. A device
     * with no recognizer gets a short toast instead.
     */
    public void requestSR(String objname)
    {
        Log.e("TEST", "SR REQUEST");
        srObjName = objname;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH); 
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.US.toString());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, Locale.US.toString());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        
        try {
            startActivityForResult(intent, SPEECH_INTENT);
        } 
        catch (ActivityNotFoundException e1) {
            Toast t = Toast.makeText(getApplicationContext(),
                "Your device doesn't support Speech to Text",Toast.LENGTH_SHORT);
            t.show();
        }        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("TEST", "onActivityResult");
        // Other request codes and non-OK results are ignored; on success only the first hypothesis
        // goes to setTextBarSR.
        if(requestCode == SPEECH_INTENT)
        {
            if(resultCode == RESULT_OK)
            {
                ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                for(String t : text)
                {
                    Log.e("TEST", t);
                }
                UnityPlayer.UnitySendMessage(srObjName, "setTextBarSR", text.get(0));
            }
        }
    }
    
    @Override
    public void onDestroy() { 
        super.onDestroy(); 
        // The speech engine and the recognizer hold service connections until released.
        tts.shutdown();
        sr.destroy();
        try {
            
            //for login
            if (ac != null) {
                // ac exists only after loginWithIdToken has run.
                ac.runDisconnect();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void ttsLollipop(String text) {
        // The utterance id is the activity's hash code, so it is the same for every utterance.
        String utteranceId = this.hashCode() + "";
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
    }

    public void ttsUnder(String text) {
        // Before Lollipop the utterance id is passed in a parameter map rather than as an
        // argument.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, map);
    }
}
