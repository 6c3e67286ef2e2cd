(define (problem sell) (:domain farm)
  (:objects john - npc box1 box2 - box)
  (:init (has-corn box1) (= (money john) 5) (= (box-of john) box1))
  (:goal (made-money)))
