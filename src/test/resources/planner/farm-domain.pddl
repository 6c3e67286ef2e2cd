; A small farm: open your own box, sell its corn.
(define (domain farm)
  (:requirements :strips :typing :fluents :object-fluents :negative-preconditions :conditional-effects)
  (:types npc container - object box - container)
  (:constants market - container)
  (:predicates (has-corn ?b - box) (opened ?b - box) (made-money))
  (:functions (money ?n - npc) - number (box-of ?n - npc) - box)
  (:action open-box
    :parameters (?n - npc ?b - box)
    :precondition (and (= (box-of ?n) ?b) (not (opened ?b)))
    :effect (opened ?b))
  (:action sell-corn
    :parameters (?n - npc)
    :precondition (and (opened (box-of ?n)) (exists (?b - box) (has-corn ?b)))
    :effect (and (increase (money ?n) 10)
                 (when (>= (money ?n) 5) (made-money))
                 (forall (?b - box) (not (has-corn ?b))))))
