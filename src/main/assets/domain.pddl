; The farm as each NPC plans it. The NPC is (actor); it makes money by picking corn into its own
; box with its own tool. Unity's percepts set the positions, the NPC's needs and what is where.
(define (domain farm)
  (:requirements :typing :fluents :object-fluents :negative-preconditions)
  (:types thing - object
          npc item destination - thing
          box tool - item)
  (:predicates (made-money)
               (holds-something ?n - npc)
               (contains-something ?b - box)
               (held-by-someone ?i - item)
               (contained-by-something ?i - item)
               (is-used ?i - item)
               (opened ?b - box)
               (knows-coords-of ?t - thing))
  (:functions (current-time) - number
              (x-coord-of ?t - thing) - number
              (z-coord-of ?t - thing) - number
              (amount-of-corn ?b - box) - number
              (money ?n - npc) - number
              (health ?n - npc) - number
              (iq ?n - npc) - number
              (sq ?n - npc) - number
              (uq ?n - npc) - number
              (hunger ?n - npc) - number
              (strength ?n - npc) - number
              (tired ?n - npc) - number
              (actor) - npc
              (box-of ?n - npc) - box
              (tool-of ?n - npc) - tool
              (holds ?n - npc) - item
              (contains ?b - box) - item
              (location-of ?i - item) - thing)

  (:action pick-corn-into-own-box-for-1-hour
    :parameters ()
    :precondition (and (holds-something (actor)) (= (holds (actor)) (tool-of (actor))) (opened (box-of (actor)))
                       (knows-coords-of (box-of (actor))) (< (tired (actor)) 80) (< (hunger (actor)) 80))
    :effect (and (made-money)
                 (increase (amount-of-corn (box-of (actor))) 1)
                 (increase (money (actor)) 10)
                 (increase (tired (actor)) 10)
                 (increase (hunger (actor)) 10)
                 (increase (current-time) 60)))

  (:action pick-up-own-tool-from-the-ground-instantly
    :parameters ()
    :precondition (and (not (holds-something (actor))) (knows-coords-of (tool-of (actor)))
                       (not (held-by-someone (tool-of (actor)))) (not (contained-by-something (tool-of (actor)))))
    :effect (and (holds-something (actor)) (held-by-someone (tool-of (actor)))
                 (assign (holds (actor)) (tool-of (actor)))
                 (assign (location-of (tool-of (actor))) (actor))))

  (:action pick-up-own-tool-from-a-box-instantly
    :parameters ()
    :precondition (and (not (holds-something (actor))) (knows-coords-of (box-of (actor)))
                       (opened (box-of (actor))) (= (contains (box-of (actor))) (tool-of (actor))))
    :effect (and (holds-something (actor)) (held-by-someone (tool-of (actor)))
                 (not (contained-by-something (tool-of (actor)))) (not (contains-something (box-of (actor))))
                 (assign (contains (box-of (actor))) undefined)
                 (assign (holds (actor)) (tool-of (actor)))
                 (assign (location-of (tool-of (actor))) (actor))))

  (:action drop-own-tool-on-the-ground-instantly
    :parameters ()
    :precondition (and (holds-something (actor)) (= (holds (actor)) (tool-of (actor))))
    :effect (and (not (holds-something (actor))) (not (held-by-someone (tool-of (actor))))
                 (assign (holds (actor)) undefined)
                 (assign (location-of (tool-of (actor))) undefined)))

  (:action put-own-tool-into-own-box-instantly
    :parameters ()
    :precondition (and (holds-something (actor)) (= (holds (actor)) (tool-of (actor))) (opened (box-of (actor)))
                       (not (contains-something (box-of (actor)))))
    :effect (and (not (holds-something (actor))) (not (held-by-someone (tool-of (actor))))
                 (contained-by-something (tool-of (actor))) (contains-something (box-of (actor)))
                 (assign (contains (box-of (actor))) (tool-of (actor)))
                 (assign (holds (actor)) undefined)
                 (assign (location-of (tool-of (actor))) (box-of (actor)))))

  (:action pick-up-own-box-instantly
    :parameters ()
    :precondition (and (not (holds-something (actor))) (knows-coords-of (box-of (actor)))
                       (not (held-by-someone (box-of (actor)))))
    :effect (and (holds-something (actor)) (held-by-someone (box-of (actor)))
                 (assign (holds (actor)) (box-of (actor)))
                 (assign (location-of (box-of (actor))) (actor))))

  (:action drop-own-box-instantly
    :parameters ()
    :precondition (and (holds-something (actor)) (= (holds (actor)) (box-of (actor))))
    :effect (and (not (holds-something (actor))) (not (held-by-someone (box-of (actor))))
                 (assign (holds (actor)) undefined)
                 (assign (location-of (box-of (actor))) undefined)))

  (:action open-own-box-instantly
    :parameters ()
    :precondition (and (knows-coords-of (box-of (actor))) (not (opened (box-of (actor)))))
    :effect (opened (box-of (actor))))

  (:action buy-1-food-and-eat-it-for-1-hour
    :parameters ()
    :precondition (>= (money (actor)) 5)
    :effect (and (decrease (money (actor)) 5) (assign (hunger (actor)) 0) (increase (current-time) 60)))

  (:action sleep-until-0600
    :parameters ()
    :precondition (>= (tired (actor)) 50)
    :effect (and (assign (tired (actor)) 0) (increase (current-time) 480)))

  (:action take-rest-for-1-hour
    :parameters ()
    :precondition (>= (tired (actor)) 10)
    :effect (and (decrease (tired (actor)) 10) (increase (current-time) 60)))

  (:action pay-for-school-at-school-entrance-and-enter-school-instantly
    :parameters ()
    :precondition (>= (money (actor)) 10)
    :effect (decrease (money (actor)) 10))

  (:action study-in-school-for-1-hour
    :parameters ()
    :precondition (< (tired (actor)) 80)
    :effect (and (increase (iq (actor)) 1) (increase (tired (actor)) 10) (increase (current-time) 60)))

  (:action pay-for-gym-at-gym-entrance-and-enter-gym-instantly
    :parameters ()
    :precondition (>= (money (actor)) 10)
    :effect (decrease (money (actor)) 10))

  (:action work-out-in-gym-for-1-hour
    :parameters ()
    :precondition (< (tired (actor)) 80)
    :effect (and (increase (strength (actor)) 1) (increase (tired (actor)) 10) (increase (current-time) 60)))

  (:action move-to-a-location-in-uncertain-duration
    :parameters (?d - destination)
    :precondition (knows-coords-of ?d)
    :effect (and (assign (x-coord-of (actor)) (x-coord-of ?d))
                 (assign (z-coord-of (actor)) (z-coord-of ?d))))

  (:action search-for-own-box-on-the-farm-while-all-is-well
    :parameters ()
    :precondition (and (not (knows-coords-of (box-of (actor)))) (< (tired (actor)) 80) (< (hunger (actor)) 80))
    :effect (knows-coords-of (box-of (actor))))

  (:action search-for-own-tool-on-the-farm-while-all-is-well
    :parameters ()
    :precondition (and (not (knows-coords-of (tool-of (actor)))) (not (held-by-someone (tool-of (actor))))
                       (< (tired (actor)) 80) (< (hunger (actor)) 80))
    :effect (knows-coords-of (tool-of (actor)))))
