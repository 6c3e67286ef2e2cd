/*
 * PDDL domains and problems (with numeric and object fluents, derived predicates, constraints,
 * preferences and multi-agent goals and metrics) parsed into the trees that ANTLRBuilder,
 * ANTLRDomainBuilder and ANTLRProblemBuilder read.
 */
grammar Pddl;

options {
    output = AST;
    backtrack = true;
    memoize = true;
}

tokens {
    DOMAIN; DOMAIN_NAME; REQUIREMENTS; TYPES; CONSTANTS; PREDICATES; FUNCTIONS; ACTION; PARAMETERS;
    PRECONDITION; EFFECT; PROBLEM; PROBLEM_NAME; PROBLEM_DOMAIN; OBJECTS; INIT; FUNC_HEAD; FUNC_TERM;
    AND_EFFECT; NOT_EFFECT; WHEN_EFFECT; AND_GD; OR_GD; NOT_GD; IMPLY_GD; EXISTS_GD; FORALL_GD;
    COMPARISON_GD; PREFERENCE; FORALL_EFFECT; ASSIGN_EFFECT; DERIVED; FUNCTION_GROUP; FUNCTION_TYPE; PRED_HEAD;
    EQUALITY_CON; GOAL; MA_GOAL; BINARY_OP; UNARY_MINUS; INIT_EQ; INIT_AT; NOT_PRED_INIT; PRED_INST;
    PROBLEM_CONSTRAINT; AND_CON_GD; FORALL_CON_GD; PREFERENCE_CON_GD; AT_END_CON_GD; ALWAYS_CON_GD;
    SOMETIME_CON_GD; WITHIN_CON_GD; AT_MOST_ONCE_CON_GD; SOMETIME_AFTER_CON_GD; SOMETIME_BEFORE_CON_GD;
    ALWAYS_WITHIN_CON_GD; HOLD_DURING_CON_GD; HOLD_AFTER_CON_GD; PROBLEM_METRIC; MA_METRIC; AGENT;
}

@header {
package com.dalvelor.planner.pddl.antlr;
}

@lexer::header {
package com.dalvelor.planner.pddl.antlr;
}

@members {
private boolean invalidGrammar = false;

/** True after any lexer or parser error. */
public boolean invalidGrammar() {
    return invalidGrammar || ((input.getTokenSource() instanceof PddlLexer) && ((PddlLexer) input.getTokenSource()).invalidGrammar());
}

@Override
public void reportError(RecognitionException e) {
    invalidGrammar = true;
    super.reportError(e);
}
}

@lexer::members {
private boolean invalidGrammar = false;

public boolean invalidGrammar() {
    return invalidGrammar;
}

@Override
public void reportError(RecognitionException e) {
    invalidGrammar = true;
    super.reportError(e);
}
}

pddlDoc : (domain | problem) EOF! ;

// ---------------------------------------------------------------- domain

domain
    : '(' 'define' domainName requireDef? typesDef? constantsDef? predicatesDef? functionsDef? constraints? structureDef* ')'
      -> ^(DOMAIN domainName requireDef? typesDef? constantsDef? predicatesDef? functionsDef? constraints? structureDef*)
    ;

domainName : '(' 'domain' NAME ')' -> ^(DOMAIN_NAME NAME) ;

requireDef : '(' ':requirements' (k+=REQUIRE_KEY | k+=':constraints')+ ')' -> ^(REQUIREMENTS $k+) ;

typesDef : '(' ':types' typedNameList ')' -> ^(TYPES typedNameList?) ;

constantsDef : '(' ':constants' typedNameList ')' -> ^(CONSTANTS typedNameList?) ;

typedNameList : singleTypeNameList* NAME* ;

singleTypeNameList : (n+=NAME)+ '-' t=NAME -> ^($n $t)+ ;

typedVariableList : singleTypeVarList* VARIABLE* ;

singleTypeVarList : (VARIABLE+ '-' t=NAME) -> ^(VARIABLE $t)+ ;

predicatesDef : '(' ':predicates' atomicFormulaSkeleton+ ')' -> ^(PREDICATES atomicFormulaSkeleton+) ;

atomicFormulaSkeleton : '(' predicate typedVariableList ')' -> ^(predicate typedVariableList?) ;

predicate : NAME | a='at' -> NAME[$a] ;

functionsDef : '(' ':functions' functionGroup* ')' -> ^(FUNCTIONS functionGroup*) ;

// The type, where given, comes first; without one the functions are numeric.
functionGroup : atomicFormulaSkeleton+ ('-' t=NAME)? -> ^(FUNCTION_GROUP ^(FUNCTION_TYPE $t)? atomicFormulaSkeleton+) ;

constraints : '(' ':constraints' prefConGD ')' -> ^(PROBLEM_CONSTRAINT prefConGD) ;

structureDef : actionDef | derivedDef ;

actionDef
    : '(' ':action' NAME agentDef? ':parameters' '(' typedVariableList ')' precondition? effectDef? ')'
      -> ^(ACTION NAME agentDef? ^(PARAMETERS typedVariableList?) precondition? effectDef?)
    ;

agentDef : ':agent' agentSpec -> ^(AGENT agentSpec) ;

agentSpec : VARIABLE ('-' t=NAME)? -> ^(VARIABLE $t?) | NAME ;

precondition : ':precondition' ('(' ')' -> ^(PRECONDITION) | goalDesc -> ^(PRECONDITION goalDesc)) ;

effectDef : ':effect' ('(' ')' -> ^(EFFECT) | effect -> ^(EFFECT effect)) ;

derivedDef : '(' ':derived' atomicFormulaSkeleton goalDesc ')' -> ^(DERIVED atomicFormulaSkeleton goalDesc) ;

// ---------------------------------------------------------------- goal descriptions

goalDesc
    : '(' 'and' goalDesc* ')' -> ^(AND_GD goalDesc*)
    | '(' 'or' goalDesc* ')' -> ^(OR_GD goalDesc*)
    | '(' 'not' goalDesc ')' -> ^(NOT_GD goalDesc)
    | '(' 'imply' goalDesc goalDesc ')' -> ^(IMPLY_GD goalDesc goalDesc)
    | '(' 'exists' '(' typedVariableList ')' goalDesc ')' -> ^(EXISTS_GD typedVariableList? goalDesc)
    | '(' 'forall' '(' typedVariableList ')' goalDesc ')' -> ^(FORALL_GD typedVariableList? goalDesc)
    | '(' 'preference' NAME? goalDesc ')' -> ^(PREFERENCE NAME? goalDesc)
    | '(' '=' term term ')' -> ^(EQUALITY_CON term term)
    | '(' binaryComp fExp fExp ')' -> ^(COMPARISON_GD binaryComp fExp fExp)
    | atomicTermFormula
    ;

atomicTermFormula : '(' predicate term* ')' -> ^(PRED_HEAD predicate term*) ;

term : NAME | VARIABLE | functionTerm ;

functionTerm : '(' NAME term* ')' -> ^(FUNC_TERM NAME term*) ;

binaryComp : '>' | '<' | '=' | '>=' | '<=' ;

fExp
    : NUMBER
    | '(' binaryOp fExp fExp ')' -> ^(BINARY_OP binaryOp fExp fExp)
    | '(' '-' fExp ')' -> ^(UNARY_MINUS fExp)
    | fHead
    ;

fHead : '(' NAME term* ')' -> ^(FUNC_HEAD NAME term*) | NAME -> ^(FUNC_HEAD NAME) ;

binaryOp : '*' | '+' | '-' | '/' ;

// ---------------------------------------------------------------- effects

effect : '(' 'and' cEffect* ')' -> ^(AND_EFFECT cEffect*) | cEffect ;

cEffect
    : '(' 'forall' '(' typedVariableList ')' effect ')' -> ^(FORALL_EFFECT typedVariableList? effect)
    | '(' 'when' goalDesc condEffect ')' -> ^(WHEN_EFFECT goalDesc condEffect)
    | pEffect
    ;

// The value of an assignment is a term or a numeric expression; the target function's type says
// which.
pEffect
    : '(' 'not' atomicTermFormula ')' -> ^(NOT_EFFECT atomicTermFormula)
    | '(' assignOp functionTerm term ')' -> ^(ASSIGN_EFFECT assignOp functionTerm term)
    | '(' assignOp functionTerm fExp ')' -> ^(ASSIGN_EFFECT assignOp functionTerm fExp)
    | atomicTermFormula
    ;

condEffect : '(' 'and' pEffect* ')' -> ^(AND_EFFECT pEffect*) | pEffect ;

assignOp : 'assign' | 'scale-up' | 'scale-down' | 'increase' | 'decrease' ;

// ---------------------------------------------------------------- problem

problem
    : '(' 'define' problemDecl problemDomain requireDef? objectDecl? init goal* probConstraints? metricSpec* ')'
      -> ^(PROBLEM problemDecl problemDomain requireDef? objectDecl? init goal* probConstraints? metricSpec*)
    ;

problemDecl : '(' 'problem' NAME ')' -> ^(PROBLEM_NAME NAME) ;

problemDomain : '(' ':domain' NAME ')' -> ^(PROBLEM_DOMAIN NAME) ;

objectDecl : '(' ':objects' typedNameList ')' -> ^(OBJECTS typedNameList?) ;

init : '(' ':init' initEl* ')' -> ^(INIT initEl*) ;

initEl
    : '(' '=' initHead v=NUMBER ')' -> ^(INIT_EQ initHead $v)
    | '(' '=' initHead v=NAME ')' -> ^(INIT_EQ initHead $v)
    | '(' 'at' NUMBER nameLiteral ')' -> ^(INIT_AT NUMBER nameLiteral)
    | nameLiteral
    ;

initHead : '(' NAME nameArg* ')' -> ^(FUNC_HEAD NAME nameArg*) ;

nameLiteral : atomicNameFormula | '(' 'not' atomicNameFormula ')' -> ^(NOT_PRED_INIT atomicNameFormula) ;

atomicNameFormula : '(' predicate nameArg* ')' -> ^(PRED_INST predicate nameArg*) ;

nameArg : NAME | functionTerm ;

goal
    : '(' ':goal' goalDesc ')' -> ^(GOAL goalDesc)
    | '(' ':goal' '(' ':agent' agentSpec ')' (':condition' goalDesc)? ')' -> ^(MA_GOAL ^(AGENT agentSpec) goalDesc?)
    | '(' ':goal' ':condition' goalDesc ')' -> ^(MA_GOAL goalDesc)
    ;

probConstraints : '(' ':constraints' prefConGD ')' -> ^(PROBLEM_CONSTRAINT prefConGD) ;

prefConGD
    : '(' 'and' prefConGD* ')' -> ^(AND_CON_GD prefConGD*)
    | '(' 'forall' '(' typedVariableList ')' prefConGD ')' -> ^(FORALL_CON_GD typedVariableList? prefConGD)
    | '(' 'preference' NAME? conGD ')' -> ^(PREFERENCE_CON_GD NAME? conGD)
    | conGD
    ;

conGD
    : '(' 'at' 'end' goalDesc ')' -> ^(AT_END_CON_GD goalDesc)
    | '(' 'always' goalDesc ')' -> ^(ALWAYS_CON_GD goalDesc)
    | '(' 'sometime' goalDesc ')' -> ^(SOMETIME_CON_GD goalDesc)
    | '(' 'within' NUMBER goalDesc ')' -> ^(WITHIN_CON_GD NUMBER goalDesc)
    | '(' 'at-most-once' goalDesc ')' -> ^(AT_MOST_ONCE_CON_GD goalDesc)
    | '(' 'sometime-after' goalDesc goalDesc ')' -> ^(SOMETIME_AFTER_CON_GD goalDesc goalDesc)
    | '(' 'sometime-before' goalDesc goalDesc ')' -> ^(SOMETIME_BEFORE_CON_GD goalDesc goalDesc)
    | '(' 'always-within' NUMBER goalDesc goalDesc ')' -> ^(ALWAYS_WITHIN_CON_GD NUMBER goalDesc goalDesc)
    | '(' 'hold-during' a=NUMBER b=NUMBER goalDesc ')' -> ^(HOLD_DURING_CON_GD $a $b goalDesc)
    | '(' 'hold-after' NUMBER goalDesc ')' -> ^(HOLD_AFTER_CON_GD NUMBER goalDesc)
    ;

metricSpec
    : '(' ':metric' optimization fExp ')' -> ^(PROBLEM_METRIC optimization fExp)
    | '(' ':metric' '(' ':agent' agentSpec ')' ':utility' optimization fExp ')' -> ^(MA_METRIC ^(AGENT agentSpec) optimization fExp)
    | '(' ':metric' ':utility' optimization fExp ')' -> ^(MA_METRIC optimization fExp)
    ;

optimization : 'minimize' | 'maximize' ;

// ---------------------------------------------------------------- lexer

REQUIRE_KEY
    : ':strips' | ':typing' | ':negative-preconditions' | ':disjunctive-preconditions' | ':equality'
    | ':existential-preconditions' | ':universal-preconditions' | ':quantified-preconditions'
    | ':conditional-effects' | ':fluents' | ':numeric-fluents' | ':object-fluents' | ':adl'
    | ':durative-actions' | ':derived-predicates' | ':timed-initial-literals' | ':preferences'
    | ':action-costs' | ':multi-agent'
    ;

NAME : LETTER ANY_CHAR* ;

fragment LETTER : 'a'..'z' | 'A'..'Z' ;

fragment ANY_CHAR : LETTER | '0'..'9' | '-' | '_' ;

VARIABLE : '?' LETTER ANY_CHAR* ;

NUMBER : '-'? DIGIT+ ('.' DIGIT+)? ;

fragment DIGIT : '0'..'9' ;

LINE_COMMENT : ';' ~('\n' | '\r')* { $channel = HIDDEN; } ;

WHITESPACE : (' ' | '\t' | '\r' | '\n')+ { $channel = HIDDEN; } ;
