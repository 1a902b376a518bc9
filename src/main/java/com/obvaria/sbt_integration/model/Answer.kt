package com.obvaria.sbt_integration.model

/** An answer of a survey; FeedbackChannelActivity only keeps a list of them. */
class Answer
