(define (problem earn) (:domain chores)
  (:objects gordon - npc box1 - box)
  (:init)
  (:goal (made-money)))
