; Pick up a box, pick corn into it, sell the corn.
(define (domain chores)
  (:requirements :strips :typing :negative-preconditions)
  (:types npc box)
  (:predicates (holds ?n - npc ?b - box) (picked ?b - box) (made-money))
  (:action pick-up
    :parameters (?n - npc ?b - box)
    :precondition (not (holds ?n ?b))
    :effect (holds ?n ?b))
  (:action pick-corn
    :parameters (?n - npc ?b - box)
    :precondition (holds ?n ?b)
    :effect (picked ?b))
  (:action sell
    :parameters (?n - npc ?b - box)
    :precondition (and (holds ?n ?b) (picked ?b))
    :effect (made-money)))
