package com.obvaria.sbt_integration.model

/**
 * The user's answer to one survey question (see [Survey]): 1 in answerN for each option chosen,
 * the number picked, or the text written. Zeros and "" stand for no answer.
 */
class UserAnswer(
    var idAnswer: Int,
    var answer1: Int,
    var answer2: Int,
    var answer3: Int,
    var answer4: Int,
    var answer5: Int,
    var num: Int,
    var text: String
)
